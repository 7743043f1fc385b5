// Stand-in for the host: its setup surface, for the example, tests and trial runs.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class StandIn {
    private StandIn() {
    }

    /** Empties the store and all other state; the context goes back to its defaults. */
    public static void reset() {
        Store.clear();
        RequestContext context = RequestContext.get();
        context.setCurrUserId(1L);
        context.setOrgId(100L);
        context.setAccountId("standin");
        context.setLang("zh_CN");
    }

    /** A form view over a new, empty model. */
    public static IFormView newFormView() {
        return new FormView();
    }

    public static List<MessageInfo> sentMessages() {
        return new ArrayList<>(Store.OUTBOX);
    }

    public static void setAppParameter(String appId, long orgId, Map<String, Object> values) {
        Store.APP_PARAMETERS.put(appId + "/" + orgId, new HashMap<>(values));
    }

    public static void setPermOrgs(long userId, List<Long> orgIds) {
        Store.PERM_ORGS.put(userId, new ArrayList<>(orgIds));
    }

    public static void lock(String dataId, String groupId, String entityKey, String operationKey) {
        Store.LOCKS.add(new String[] {dataId, groupId, entityKey, operationKey});
    }

    /** Rule name -> operations saved for the entity. */
    public static Map<String, List<String>> opBizRules(String entity) {
        Map<String, List<String>> rules = Store.OP_BIZ_RULES.get(entity);
        return rules == null ? Collections.emptyMap() : new HashMap<>(rules);
    }

    public static Set<String> cacheSet(String key) {
        Set<String> values = Store.CACHE_SETS.get(key);
        return values == null ? Collections.emptySet() : new LinkedHashSet<>(values);
    }

    private static final class FormView implements IFormView {
        private final IDataModel model = new AbstractFormDataModel() {
        };
        private final Map<String, String> pageValues = new HashMap<>();
        private final Map<String, Label> controls = new HashMap<>();
        private final FormShowParameter showParameter = new FormShowParameter();
        private final IPageCache pageCache = new IPageCache() {
            @Override
            public String get(String key) {
                return pageValues.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageValues.put(key, value);
            }
        };

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public IPageCache getPageCache() {
            return pageCache;
        }

        @Override
        public Label getControl(String key) {
            return controls.computeIfAbsent(key, k -> new Label());
        }

        @Override
        public void updateView(String key) {
            // the stand-in has no screen to refresh
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return showParameter;
        }
    }
}
