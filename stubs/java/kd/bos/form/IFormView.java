// Stand-in for the host platform: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormRoot getRootControl();

    <T extends FormShowParameter> T getFormShowParameter();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getMainView();

    <T> T getService(Class<T> type);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int ms);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int ms);

    void showErrMessage(String msg, String title);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    Object getReturnData();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, java.util.Map<String, Object> meta);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);

    void activate();

    void cacheFormShowParameter();

    void addClientCallBack(String name, int delay);
}
