/*
 * What a scheduling run is started with: the org, the plan scheme and the run mode (the form
 * config that names the calculation). Built with CalculationRequestBuilder.
 */
package kd.mmc.mps.common.util;

/**
 * Holds the arguments of one scheduling run, filled only through the nested builder.
 */
public class MpsPlanCalculationRequest {
    private Long orgId;
    private String orgName;
    /**
     * This is a primitive, so a request built without a plan scheme carries 0.
     */
    private long planSchemeId;
    private String runMode;
    private String runModeName;
    private String latestCalculateLogNumber;

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public long getPlanSchemeId() {
        return planSchemeId;
    }

    public String getRunMode() {
        return runMode;
    }

    public String getRunModeName() {
        return runModeName;
    }

    public static class CalculationRequestBuilder {
        /**
         * Each builder fills a single request object.
         */
        private final MpsPlanCalculationRequest request = new MpsPlanCalculationRequest();

        public CalculationRequestBuilder orgId(Long orgId) {
            request.orgId = orgId;
            return this;
        }

        public CalculationRequestBuilder orgName(String orgName) {
            request.orgName = orgName;
            return this;
        }

        public CalculationRequestBuilder planSchemeId(long planSchemeId) {
            request.planSchemeId = planSchemeId;
            return this;
        }

        public CalculationRequestBuilder runMode(String runMode) {
            request.runMode = runMode;
            return this;
        }

        public CalculationRequestBuilder runModeName(String runModeName) {
            request.runModeName = runModeName;
            return this;
        }

        public CalculationRequestBuilder latestCalculateLogNumber(String number) {
            request.latestCalculateLogNumber = number;
            return this;
        }

        /**
         * Returns the same object every time, without checks. Fields never set stay null, and
         * builder calls made after build still change the request already returned.
         */
        public MpsPlanCalculationRequest build() {
            return request;
        }
    }
}
