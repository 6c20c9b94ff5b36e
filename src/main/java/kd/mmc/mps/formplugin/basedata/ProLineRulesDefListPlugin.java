/*
 * List plugin whose only member, the preOpenForm override, has an empty body and adds no
 * behaviour.
 */
package kd.mmc.mps.formplugin.basedata;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 产线规则定义列表插件
 */
public class ProLineRulesDefListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }
}
