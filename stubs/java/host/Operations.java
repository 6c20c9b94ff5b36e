// Stand-in machinery: the entity operations the host runs (save, submit, audit, unaudit, delete),
// and a place where other entity operations register their handler.
package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public final class Operations {
    public interface Handler {
        void run(String entity, List<DynamicObject> objs, OperateOption option, OperationResult result);
    }

    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        register("*", "save", (entity, objs, option, result) -> saveAll(objs, result));
        register("*", "submit", (entity, objs, option, result) -> status(objs, "B", result));
        register("*", "audit", (entity, objs, option, result) -> status(objs, "C", result));
        register("*", "unaudit", (entity, objs, option, result) -> {
            for (DynamicObject o : objs) {
                // a bill with target bills (BOTP links) cannot be un-audited
                if (Query.find("botp_billtracker", new QFilter[]{new QFilter("sourceentity", "=", entity), new QFilter("sourceid", "=", o.getPkValue())}).isEmpty()) {
                    status(List.of(o), "A", result);
                } else {
                    result.addError(o.getPkValue(), "存在下游单据，不能反审核。");
                }
            }
        });
        register("*", "delete", (entity, objs, option, result) -> {
            for (DynamicObject o : objs) {
                if (Store.get().remove(entity, o.getPkValue())) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
            }
        });
    }

    private Operations() {
    }

    /** Registers the handler of an operation on an entity ("*" for every entity). */
    public static void register(String entity, String op, Handler handler) {
        HANDLERS.put(entity + "/" + op, handler);
    }

    public static boolean has(String entity, String op) {
        return HANDLERS.containsKey(entity + "/" + op) || HANDLERS.containsKey("*/" + op);
    }

    public static OperationResult execute(String op, String entity, List<DynamicObject> objs, OperateOption option) {
        OperationResult result = new OperationResult();
        Handler h = HANDLERS.getOrDefault(entity + "/" + op, HANDLERS.get("*/" + op));
        if (h == null) {
            result.setSuccess(true);
            for (DynamicObject o : objs) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            return result;
        }
        Object snapshot = Store.get().snapshot();
        h.run(entity, objs, option == null ? OperateOption.create() : option, result);
        if (!result.isSuccess() && result.getSuccessPkIds().isEmpty()) {
            Store.get().restore(snapshot);
        }
        return result;
    }

    private static void saveAll(List<DynamicObject> objs, OperationResult result) {
        for (DynamicObject o : objs) {
            result.getSuccessPkIds().add(Store.get().save(o));
        }
    }

    private static void status(List<DynamicObject> objs, String status, OperationResult result) {
        for (DynamicObject o : objs) {
            if (o.getDynamicObjectType().getProperty("billstatus") != null || !o.getDynamicObjectType().isStrict()) {
                o.set("billstatus", status);
            }
            result.getSuccessPkIds().add(Store.get().save(o));
        }
    }
}
