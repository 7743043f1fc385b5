// Stand-in for the host's permission service: every org, unless a list was set for the user.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    /**
     * appId, entity and permItem are ignored here, unlike the host.
     */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        List<Long> orgIds = Store.PERM_ORGS.get(userId);
        return new HasPermOrgResult(orgIds == null, orgIds);
    }
}
