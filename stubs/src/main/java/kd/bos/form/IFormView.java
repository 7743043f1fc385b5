// Stand-in for the host's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    /** Makes a Label for a key on first use. */
    Label getControl(String key);

    void updateView(String key);

    FormShowParameter getFormShowParameter();
}
