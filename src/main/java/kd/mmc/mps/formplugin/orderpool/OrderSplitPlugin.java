/*
 * Drives a dialog that splits one order pool record into several records that share its order
 * number and line. On creation it loads the source record by the id passed in by the caller,
 * stores that id in the srcid field and copies the header values. The preview button builds one
 * entry row per part: the quantities are either split evenly or left blank, and each row gets a
 * consecutive FB lot number. The OK button checks the rows. The record is then rewritten from the
 * first row and copied once for each other row, any BOM the new supply org cannot use is cleared,
 * and everything is saved together. Preview must run before OK, because saving reads only the
 * entry rows and the header quantity.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 订单拆分表单插件
 *
 */
public class OrderSplitPlugin extends AbstractFormPlugin {

    /**
     * Written to only when the save fails, so the failure's stack trace is kept beside the message
     * shown to the user.
     */
    private static final Log logger = LogFactory.getLog(OrderSplitPlugin.class);

    // 预览按钮标识
    private static final String BTN_SPLIT_PREVIEW = "preview";

    /**
     * Operation key that runs the save checks and the save itself; beforeDoOperation compares it
     * ignoring case.
     */
    private static final String BTN_CHECK = "ok";

    // 订单池实体标识
    private static final String MPS_ORDERPOOLMODEL = "mps_orderpoolmodel";

    // 分录标识
    private static final String ENTRY_ENTITY = "entryentity";

    // 源数据字段列表
    private static final String SOURCE_FIELDS = "orderno,orderseq,lot,orderqty,transleadtime,reqshipdate,reqsbmtdate,expectsbmtdate,unit.id,unit.precision,supplyorg";

    /**
     * Header fields copied from the source record with the same key; unit is set separately
     * because the header takes its id.
     */
    private static final String[] fields = new String[]{
            "orderno",
            "orderseq",
            "lot",
            "orderqty",
            "reqshipdate",
            "reqsbmtdate",
            "expectsbmtdate",
    };

    /**
     * 初始化时运行
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取表单参数
        FormShowParameter params = this.getView().getFormShowParameter();
        // The cast expects the caller to pass a Long; with no id the header stays empty and srcid
        // is never set.
        Long id = (Long) params.getCustomParam("id");
        if (id == null) return;

        // Only SOURCE_FIELDS are loaded, which covers the header copy and the unit precision used
        // later by preview.
        DynamicObject sourceOrder = BusinessDataServiceHelper.loadSingle(
                id,
                MPS_ORDERPOOLMODEL,
                SOURCE_FIELDS
        );

        // 数据有效性校验
        if (sourceOrder == null) return;

        // srcid is the state the other steps share: preview reloads the source by it, save loads
        // the full record to update by it, and beforeClosed hands it back to the parent.
        this.getModel().setValue("srcid", id);

        // 填充表头基本信息
        fillFormHeader(sourceOrder);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加按钮点击事件监听（确定按钮）
        this.addClickListeners("btnok");
    }

    /**
     * 处理操作事件（根据按钮类型分发）
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取当前操作标识（从事件源获取按钮键名）
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Preview only fills the entry rows and writes nothing to the database.
        if (BTN_SPLIT_PREVIEW.equalsIgnoreCase(operateKey)) {
            // 预览操作：执行数量拆分预览逻辑
            executePreview();
        } else if (BTN_CHECK.equalsIgnoreCase(operateKey)) {
            // 保存操作：将预览数据持久化到数据库
            // 数据验证
            validateSave(args);
            // validateSave reports a problem by setting cancel on the same args, so the save runs
            // only when every row passed.
            if (!args.isCancel()) executeSave();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent gets srcid on every close, whether the split was saved or the dialog was just
        // dismissed.
        super.beforeClosed(e);
        // 关闭页面时，返回数据给父页面
        this.getView().returnDataToParent(this.getModel().getValue("srcid"));
    }

    /**
     * 执行数量拆分预览功能
     */
    private void executePreview() {
        // 校验拆分分录数
        Integer splitCount = (Integer) this.getModel().getValue("splitcount");
        // A blank, zero or negative count is rejected before anything is loaded.
        if (splitCount == null || splitCount <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "请输入有效的拆分订单数量。",
                            "OrderSplitPlugin_0",
                            "mmc-mps-formplugin",
                            new Object[0]
                    )
            );
            return;
        }

        // The source is read again from storage rather than from the header, so the quantities and
        // lot numbering use the stored values.
        DynamicObject sourceOrder = BusinessDataServiceHelper.loadSingle(
                this.getModel().getValue("srcid"),
                MPS_ORDERPOOLMODEL,
                SOURCE_FIELDS
        );

        if (sourceOrder == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "加载源订单失败。",
                            "OrderSplitPlugin_1",
                            "mmc-mps-formplugin",
                            new Object[0]
                    )
            );
            return;
        }

        // 获取下一个可用的lot序号
        int nextSequence = getNextLotSequence(
                sourceOrder.getString("orderno"),
                sourceOrder.getString("orderseq")
        );

        // 计算每个分录的拆分数量（非均分拆分时数量默认为null）
        List<BigDecimal> quantities = prepareQuantities(sourceOrder, splitCount);

        // 填充预览数据（分录界面）
        fillEntryWithData(sourceOrder, quantities, nextSequence);

        // 提示用户预览计算完成
        this.getView().showSuccessNotification(
                ResManager.loadKDString(
                        "拆分预览计算完成。",
                        "OrderSplitPlugin_2",
                        "mmc-mps-formplugin",
                        new Object[0]
                )
        );
    }

    /**
     * Each failure shows one tip, cancels the operation and stops at the first bad row. Whether
     * the rows add up to the original quantity is checked later, in prepareEntitiesForSave.
     */
    private void validateSave(BeforeDoOperationEventArgs args) {
        // 检查是否存在拆分分录
        DynamicObjectCollection previewEntries = getModel().getEntryEntity(ENTRY_ENTITY);
        if (previewEntries == null || previewEntries.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString(
                            "拆分分录不能为空。",
                            "OrderSplitPlugin_3",
                            "mmc-mps-formplugin",
                            new Object[0]
                    )
            );
            args.setCancel(true);
            return;
        }
        for (DynamicObject entry : previewEntries) {
            BigDecimal splitQty = entry.getBigDecimal("entry_orderqty");
            // Rows from a preview that was not split evenly have a null quantity, so the user must
            // fill each one in before saving.
            if (splitQty == null || splitQty.compareTo(BigDecimal.ZERO) <= 0) {
                getView().showTipNotification(
                        ResManager.loadKDString(
                                "拆分分录订单数量必须大于0。",
                                "OrderSplitPlugin_4",
                                "mmc-mps-formplugin",
                                new Object[0]
                        )
                );
                args.setCancel(true);
                return;
            }
            // 验证要求发货日期（只要有数量，就必须有日期）
            Date splitReqShipDate = entry.getDate("entry_reqshipdate");
            // Every row must carry a ship date, even though preview copies it from the source.
            if (splitReqShipDate == null) {
                getView().showTipNotification(
                        ResManager.loadKDString(
                                "要求发货日期不能为空。",
                                "OrderSplitPlugin_5",
                                "mmc-mps-formplugin",
                                new Object[0]
                        )
                );
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Any exception from loading or saving is caught, logged and shown, and the dialog stays open
     * so the user can retry.
     */
    private void executeSave() throws KDException {
        try {
            DynamicObjectCollection previewEntries = getModel().getEntryEntity(ENTRY_ENTITY);
            List<DynamicObject> allObjectsToSave = prepareEntitiesForSave(previewEntries);
            // A null list means the quantity totals did not match; that tip has already been
            // shown, so nothing is saved.
            if (allObjectsToSave == null) {
                return;
            }
            // The updated original and the new copies go into a single save call.
            SaveServiceHelper.save(allObjectsToSave.toArray(new DynamicObject[0]));
            getView().showSuccessNotification(
                    ResManager.loadKDString(
                            "订单拆分成功。",
                            "OrderSplitPlugin_6",
                            "mmc-mps-formplugin",
                            new Object[0]
                    )
            );
            // Closing fires beforeClosed, which returns srcid to the parent.
            getView().close();
        } catch (Exception e) {
            logger.error("订单拆分保存失败", e);
            String errMsg = String.format(
                    ResManager.loadKDString(
                            "订单拆分保存失败：%s",
                            "OrderSplitPlugin_8",
                            "mmc-mps-formplugin",
                            new Object[0]
                    ),
                    e.getMessage()
            );
            getView().showErrorNotification(errMsg);
        }
    }

    /**
     * 准备要保存的实体对象
     * @param previewEntries 预览分录
     * @return 准备好的实体对象列表
     */
    private List<DynamicObject> prepareEntitiesForSave(
            DynamicObjectCollection previewEntries
    ) throws KDException {

        // The header orderqty was copied from the source when the dialog opened. compareTo ignores
        // scale, so a header of 100 matches rows of 33.34, 33.33 and 33.33, whose sum is 100.00.
        BigDecimal originalTotalQty = (BigDecimal)getModel().getValue("orderqty");
        // The rows were already checked to be non-null and positive, so the sum cannot hit a null.
        BigDecimal splitTotalQty = previewEntries.stream()
                .map(entry -> entry.getBigDecimal("entry_orderqty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        if (originalTotalQty.compareTo(splitTotalQty) != 0) {
            String errMsg = String.format(
                    ResManager.loadKDString(
                            "保存失败：拆分后总数量 (%1$s) 与原始数量 (%2$s) 不符。",
                            "OrderSplitPlugin_7",
                            "mmc-mps-formplugin",
                            new Object[0]
                    ),
                    splitTotalQty.stripTrailingZeros().toPlainString(),
                    originalTotalQty.stripTrailingZeros().toPlainString()
            );
            getView().showTipNotification(errMsg);
            return null;
        }

        // Loaded with every field, so the copies made below carry the whole record and not just
        // the preview fields.
        Long srcId = (Long) getModel().getValue("srcid");
        DynamicObject originalOrderToUpdate = BusinessDataServiceHelper.loadSingle(
                srcId,
                MPS_ORDERPOOLMODEL
        );

        // Holds the copies built from the second row onward.
        List<DynamicObject> newOrdersToCreate = new ArrayList<>(2);
        // Row 0 is written into the existing record, so the original keeps its identity and takes
        // the first lot and quantity.
        DynamicObject firstEntry = previewEntries.get(0);

        // 使用辅助方法来应用预览数据到原始单据
        updateOrderFromPreviewEntry(originalOrderToUpdate, firstEntry);

        // 使用分录的批号覆盖原始单据的批号
        originalOrderToUpdate.set("lot", firstEntry.getString("entry_lot"));

        // Each copy is cloned from the original after row 0 was applied to it. Fields that no row
        // sets come from the source, and the quantity, dates, supply org and lot are then
        // overwritten from that copy's own row.
        CloneUtils cloner = new CloneUtils(false, true);

        // Starts at 1 because row 0 has already been applied to the original.
        for (int i = 1; i < previewEntries.size(); i++) {
            DynamicObject previewEntry = previewEntries.get(i);
            DynamicObject newOrder = (DynamicObject) cloner.clone(originalOrderToUpdate);
            updateOrderFromPreviewEntry(newOrder, previewEntry);
            newOrder.set("lot", previewEntry.getString("entry_lot"));
            newOrdersToCreate.add(newOrder);
        }

        // The original goes first, followed by the copies in row order.
        List<DynamicObject> allObjectsToSave = new ArrayList<>();
        allObjectsToSave.add(originalOrderToUpdate);
        allObjectsToSave.addAll(newOrdersToCreate);

        // Every order's supply org may have changed from its row, so each one has its BOM checked
        // again.
        for (DynamicObject order : allObjectsToSave) {
            updateBomCodeBySupplyOrg(order);
        }

        return allObjectsToSave;
    }

    /**
     * Copies the quantity, the three dates and the supply org from the row; the caller sets the
     * lot separately.
     */
    private void updateOrderFromPreviewEntry(
            DynamicObject targetOrder,
            DynamicObject previewEntry
    ) {
        BigDecimal newQty = previewEntry.getBigDecimal("entry_orderqty");
        targetOrder.set("orderqty", newQty);
        targetOrder.set("reqshipdate", previewEntry.get("entry_reqshipdate"));
        targetOrder.set("reqsbmtdate", previewEntry.get("entry_reqsbmtdate"));
        targetOrder.set("expectsbmtdate", previewEntry.get("entry_expectsbmtdate"));
        targetOrder.set("supplyorg", previewEntry.get("entry_supplyorg"));
    }

    /**
     * 根据供应组织更新物料清单
     * 当供应组织发生变化后，需要验证当前选择的物料清单(BOM)是否适用于新的组织。
     * 如果BOM不再可用，则将其清空，以防止保留可能无效的数据。
     *
     * @param order 订单单据实体对象，此方法将直接修改该对象。
     * 需要的字段: supplyorg, bomcode
     */
    private void updateBomCodeBySupplyOrg(DynamicObject order) {
        // 只在 BOM 不属于当前供应组织可用范围时更新其 BOM。
        DynamicObject supplyOrg = order.getDynamicObject("supplyorg");
        // With no supply org there is no org to check against, so the BOM is left as it is.
        if (supplyOrg == null) return;
        Long orgId = supplyOrg.getLong("id");
        // Looks up the order's current BOM among the pdm_mftbom base data available to orgId. If
        // nothing comes back, the BOM field is cleared.
        QFilter filter = new QFilter("id", "=", order.getLong("bomcode.id"));
        DynamicObjectCollection bomCodes = BaseDataServiceHelper.queryBaseData("pdm_mftbom", orgId, filter, "id");
        // 只清空 BOM 字段，不修改其它字段
        if (bomCodes.isEmpty()) order.set("bomcode", null);
    }

    /**
     * 获取下一个可用的lot序号
     */
    private int getNextLotSequence(String orderNo, String orderSeq) {
        // 构建lot：FB-{订单序号}-{拆分子单序列号}
        QFilter[] filters = {
                new QFilter("orderno", "=", orderNo),
                new QFilter("orderseq", "=", orderSeq),
                new QFilter("lot", "like", String.format("FB-%s-%%", orderSeq))
        };

        // Finds the saved lots for the same order number and line that start with FB-{orderseq}-;
        // the doubled % becomes the LIKE wildcard.
        DynamicObjectCollection existingLots = QueryServiceHelper.query(
                MPS_ORDERPOOLMODEL,
                "lot",
                filters,
                "lot DESC"
        );

        // The first split of a line starts numbering at 1.
        if (existingLots.isEmpty()) return 1;

        // 按字符串倒序时 "10" 会排在 "9" 之后，因此逐个解析取最大序号并+1
        int maxSequence = 0;
        try {
            for (DynamicObject existingLot : existingLots) {
                String lot = existingLot.getString("lot");
                // Takes the text after the last hyphen. For lots FB-10-9 and FB-10-10 the maximum
                // is 10, so the method returns 11. A suffix that is not a number throws a
                // RuntimeException, which stops the preview.
                String sequenceStr = lot.substring(lot.lastIndexOf("-") + 1);
                maxSequence = Math.max(maxSequence, Integer.parseInt(sequenceStr));
            }
            return maxSequence + 1;
        } catch (NumberFormatException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 填充表头基本信息
     * 将源订单的基本字段复制到当前表单的对应字段
     *
     * @param sourceOrder 源订单对象（包含原始数据）
     */
    private void fillFormHeader(DynamicObject sourceOrder) {
        // 复制各个字段值（使用通用赋值逻辑，适配不同类型字段）
        for (String field : fields) {
            // Values are copied as they are, so base data fields receive the loaded objects.
            getModel().setValue(field, sourceOrder.get(field));
        }

        // 特殊处理单位字段（关联基础数据，存储ID而非对象）
        getModel().setValue("unit", sourceOrder.get("unit.id"));
    }

    /**
     * 准备分录的拆分数量列表，根据界面的“均分结果”复选框状态，生成拆分后每个分录的数量。
     *
     * @param sourceOrder 源订单动态对象
     * @return List<BigDecimal> 拆分数量列表。如果不进行均分，则全部为 null。
     */
    private List<BigDecimal> prepareQuantities(DynamicObject sourceOrder, int splitCount) {
        // 1. 获取“均分结果”复选框的状态
        boolean isAverageSplit = (Boolean) getModel().getValue("isaveragesplit");

        if (isAverageSplit) {
            // 2. 如果是均分拆分，按单位精度将总数量均分到每个分录上
            BigDecimal totalQuantity = sourceOrder.getBigDecimal("orderqty");
            DynamicObject unit = sourceOrder.getDynamicObject("unit");
            // When the source has no unit, precision falls back to 0 and the quantities come out
            // as whole numbers.
            int precision = (unit != null) ? unit.getInt("precision") : 0;

            // The result can hold fewer than splitCount items. For example, 0.02 split 3 ways at
            // precision 2 gives only 0.01 and 0.01, so preview creates two rows.
            return splitQuantity(
                    totalQuantity,
                    splitCount,
                    precision
            );
        } else {
            // 3. 如果不是均分拆分，在填充函数中设置单据数量为 null
            return IntStream.range(0, splitCount)
                    .mapToObj(i -> (BigDecimal) null)
                    .collect(Collectors.toList());
        }
    }

    /**
     * 填充拆分分录数据
     */
    private void fillEntryWithData(
            DynamicObject sourceOrder,
            List<BigDecimal> quantities,
            int nextSequence
    ) {
        // 清空现有分录，准备填充新数据
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        System.out.println("quantities: " + quantities);
        // Reached when an even split returned nothing, for example a source quantity of zero; the
        // old rows are still cleared from the view.
        if (quantities == null || quantities.isEmpty()) {
            // 即使没有数量，也触发一个界面刷新以清空旧数据
            this.getView().updateView(ENTRY_ENTITY);
            return;
        }

        // 将数据源类型转换为AbstractFormDataModel
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 创建数据容器
        TableValueSetter setter = new TableValueSetter();
        // 大部分值一样，全部复制到新分录中
        setter.addField("entry_lot");
        // The order in which fields are added must match the order of the values passed to addRow
        // below.
        setter.addField("entry_orderqty");
        setter.addField("entry_orderno");
        setter.addField("entry_orderseq");
        setter.addField("entry_reqshipdate");
        setter.addField("entry_reqsbmtdate");
        setter.addField("entry_expectsbmtdate");
        setter.addField("entry_supplyorg");

        String orderSeq = sourceOrder.getString("orderseq");

        // 构造每个分录的数据
        for (int i = 0; i < quantities.size(); i++) {
            // Lots run on consecutively from nextSequence. With orderseq 10 and nextSequence 3,
            // two rows get FB-10-3 and FB-10-4. Uniqueness is checked only against lots saved at
            // preview time.
            String currentLot = String.format(
                    "FB-%s-%d",
                    orderSeq,
                    nextSequence + i
            );
            // The supply org is passed as an id, which is the form its base data column expects.
            setter.addRow(
                    currentLot,
                    quantities.get(i),
                    sourceOrder.get("orderno"),
                    sourceOrder.get("orderseq"),

                    sourceOrder.get("reqshipdate"),
                    sourceOrder.get("reqsbmtdate"),
                    sourceOrder.get("expectsbmtdate"),
                    sourceOrder.get("supplyorg.id")
            );
        }

        // 批量创建分录并刷新界面显示
        model.beginInit();
        try {
            // The finally block makes sure endInit always follows beginInit, even if creating the
            // rows throws.
            model.batchCreateNewEntryRow(ENTRY_ENTITY, setter);
        } finally {
            model.endInit();
        }
        // Rows created inside the init block only appear once the entry grid is refreshed.
        this.getView().updateView(ENTRY_ENTITY);
    }

    /*
    * 将一个总数均匀地拆分成多个部分。
    *
    * 假设现在有一个总数 N，需要将其分成 M 份。
    * 核心思路：
    *   1. 计算基础值：先用总数 N 除以 M，向下取整，得到每一份的“基础值”。
    *   2. 计算余数：用总数 N 减去所有份的基础值之和，得到一个“余数”。
    *   3. 分配余数：这个“余数”需要被平均分配到前面的几份上。每分到一份多余的量，就是一个“最小变动单位”（比如2位小数时，就是0.01）。
    *   4. 最终结果：M 份的结果不一定都相同，但它们之和永远精确等于 N。
    *
    * totalQuantity: 要拆分的总数 N。
    * splitCount: 要拆分成的份数 M。
    * precision: 数量精度。
    * 一个包含拆分后各部分数量的列表，或者一个空列表（如果总数不大于0或分录数<=0）。
    */
    public List<BigDecimal> splitQuantity(BigDecimal totalQuantity, int splitCount, int precision) {
        // 步骤1: 进行输入校验，如果参数不合法，直接返回一个空列表，避免无效计算。
        if (totalQuantity == null || totalQuantity.compareTo(BigDecimal.ZERO) <= 0 || splitCount <= 0) {
            // Both a non-positive total and a non-positive count give an empty list, which
            // produces no rows.
            return new ArrayList<>();
        }

        // 创建一个列表来存放最终的拆分结果。
        List<BigDecimal> results = new ArrayList<>(splitCount);
        // 定义最小变动单位。例如精度为2时，它就是 0.01。
        BigDecimal smallestUnit = BigDecimal.ONE.scaleByPowerOfTen(-precision);

        // 步骤2: 计算“基础值”。将总数除以份数，并使用向下取整模式，以保证每一份都至少是这个值。
        // 结果的小数位数等于 precision。
        BigDecimal baseSplitQty = totalQuantity.divide(new BigDecimal(splitCount), precision, RoundingMode.FLOOR);

        // 步骤3: 计算“余数” (总数 - (基础值 * 份数) ）。`subtract` 本身是精确的，不会丢失精度。
        BigDecimal remainder = totalQuantity.subtract(baseSplitQty.multiply(new BigDecimal(splitCount)));

        // 步骤4: 计算需要“加1个最小单位”的份数（即前多少份）。
        // 比如，余数是 0.03，最小单位是 0.01，那么就是需要 3 份来分配这个余数。
        long remainderInUnits = remainder.divide(smallestUnit, RoundingMode.DOWN).longValue();

        // 准备一个零值，用于不需要分配余数的份数。
        BigDecimal zeroRemainderPart = BigDecimal.ZERO;

        // 步骤5: 循环M次，为每一份生成最终结果。
        for (int i = 0; i < splitCount; i++) {
            BigDecimal currentSplitQty;
            // 对于前 (remainderInUnits) 份，它们的数量是 “基础值 + 1个最小单位”。
            if (i < remainderInUnits) {
                currentSplitQty = baseSplitQty.add(smallestUnit);
            } else {
                // 对于剩下的份，它们的数量就是 “基础值 + 0”。
                currentSplitQty = baseSplitQty.add(zeroRemainderPart);
            }

            // 将数量大于0的部分添加到最终结果列表中。
            if (currentSplitQty.compareTo(BigDecimal.ZERO) > 0) {
                // Parts of zero are dropped, so the list can be shorter than splitCount; the sum
                // still equals the total because only zeros were left out.
                results.add(currentSplitQty);
            }
        }

        // 返回最终的拆分结果列表。
        return results;
    }


}
