// Stand-in for the host's entity metadata: the stand-in keeps none, so all is derived from the number.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity's table. */
    public String getAlias() {
        return "msplan_net_change_record".equals(name) ? "t_msplan_change_record" : "t_" + name;
    }

    public String getDBRouteKey() {
        return "scm";
    }

    public String getMainOrg() {
        return "org";
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}
