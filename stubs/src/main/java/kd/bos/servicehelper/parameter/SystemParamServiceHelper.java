// Stand-in for the host's application parameters, set per app and org through StandIn.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {
    /** The map set for that app and org, else an empty map. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = Store.APP_PARAMETERS.get(param.getAppId() + "/" + param.getOrgId());
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
