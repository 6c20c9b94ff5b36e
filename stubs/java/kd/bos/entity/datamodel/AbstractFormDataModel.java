// Stand-in for the host platform: the base class of form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
