/*
 * The standard fields of the plan engine's data: RequireField names the demand columns a
 * registered data source delivers (lower-cased, they are the column names of its data).
 */
package kd.mmc.mps.mservice.planengine.enums;

public class DefaultField {

    public enum RequireField {
        BILLID("billId"),
        BILLENTRYID("billEntryId"),
        BILLNUMBER("billNumber"),
        BILLENTRYSEQ("billEntrySeq"),
        MATERIAL("material"),
        BASEUNIT("baseUnit"),
        QTY("qty"),
        DATE("date"),
        PRODUCTIONORGUNIT("productionOrgUnit"),
        ENTRYENTITYBILLTYPE("entryEntityBillType"),
        CONFIGUREDCODE("configuredCode"),
        TRACKNUMBER("trackNumber"),
        PROJECTNUMBER("projectNumber"),
        WBS("wbs"),
        MATERIALFLEXPROPS("materialFlexProps");

        private final String name;

        RequireField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
