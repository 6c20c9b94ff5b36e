// Stand-in machinery: the entity operations the host runs (save, submit, audit, unaudit, delete),
// after the operation plug-ins the entity's metadata binds to the operation key.
package host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;

public final class Operations {
    public interface Handler {
        void run(String entity, List<DynamicObject> objs, OperateOption option, OperationResult result);
    }

    /** Host operation type to what the host does for it. */
    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("save", (entity, objs, option, result) -> saveAll(objs, result));
        HANDLERS.put("submit", (entity, objs, option, result) -> status(objs, "B", result));
        HANDLERS.put("audit", (entity, objs, option, result) -> status(objs, "C", result));
        HANDLERS.put("unaudit", (entity, objs, option, result) -> {
            for (DynamicObject o : objs) {
                // a bill with target bills (BOTP links) cannot be un-audited
                if (Query.find("botp_billtracker", new QFilter[]{new QFilter("sourceentity", "=", entity), new QFilter("sourceid", "=", o.getPkValue())}).isEmpty()) {
                    status(List.of(o), "A", result);
                } else {
                    result.addError(o.getPkValue(), "存在下游单据，不能反审核。");
                }
            }
        });
        HANDLERS.put("delete", (entity, objs, option, result) -> {
            for (DynamicObject o : objs) {
                if (Store.get().remove(entity, o.getPkValue())) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
            }
        });
    }

    private Operations() {
    }

    /** Runs an operation by key, of the type the entity's metadata gives it. */
    public static OperationResult execute(String op, String entity, List<DynamicObject> objs, OperateOption option) {
        Meta meta = Meta.of(entity);
        return execute(op, meta == null ? op : meta.operationType(op), entity, objs, option);
    }

    /** Runs an operation: its plug-ins from the entity's metadata, then the host's work for its type. */
    public static OperationResult execute(String op, String type, String entity, List<DynamicObject> objs, OperateOption option) {
        OperationResult result = new OperationResult();
        Meta meta = Meta.of(entity);
        OperateOption opt = option == null ? OperateOption.create() : option;
        Object snapshot = Store.get().snapshot();
        for (String cls : meta == null ? List.<String>of() : meta.operationPlugins(op)) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.init(opt, result);
                // Only init and beginOperationTransaction reach each plug-in here, whereas the
                // platform also raises its other operation events around the transaction, such as
                // onAddValidators, beforeExecuteOperationTransaction, endOperationTransaction and
                // afterExecuteOperationTransaction, so plug-in logic in those events never runs.
                p.beginOperationTransaction(new BeginOperationTransactionArgs(op, objs.toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + cls, e);
            }
        }
        Handler h = HANDLERS.get(type);
        if (h == null) {
            for (DynamicObject o : objs) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            return result;
        }
        h.run(entity, objs, opt, result);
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
