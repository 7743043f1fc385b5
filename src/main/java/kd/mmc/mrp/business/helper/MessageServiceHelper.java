/*
 * Sends message-center notifications about failed automatic placement of MRP plan suggestions, one
 * message per organization that has notifiers. sendMessage walks the organization-to-notifier map
 * and asks dealContentAndUrl for the text and for a link to the mrp_dropplanorderlog list,
 * filtered to the same run, organization and failure type. It then fills a MessageInfo, with the
 * current request user as sender, and hands it to MessageCenterServiceHelper.
 */
package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageServiceHelper {
	public static void sendMessage(final String planoperatenum, final Set<Long> orgIds,
			final Map<Long, Set<Long>> orgNotifiers, final Map<Long, DynamicObject> orgs, final String failtype) {
		// Only orgNotifiers drives the loop. An organization missing from orgs yields a null org,
		// which dealContentAndUrl leaves out of both the text and the link.
		for (final Map.Entry<Long, Set<Long>> orgNotifierEntry : orgNotifiers.entrySet()) {
			final Long orgId = orgNotifierEntry.getKey();
			final Set<Long> notifiers = orgNotifierEntry.getValue();
			final DynamicObject org = orgs.get(orgId);
			// Organizations with a null or empty notifier set are skipped, so no message goes out
			// without receivers.
			if (notifiers != null && !notifiers.isEmpty()) {
				final Map<String, String> queryParams = dealContentAndUrl(planoperatenum, org, failtype, notifiers);
				if (queryParams != null) {
					final String queryFilter = queryParams.get("MessageContent");
					final String queryURL = queryParams.get("ContentUrl");
					final MessageInfo message = new MessageInfo();
					final ILocaleString title = new LocaleString();
					title.setLocaleValue_zh_CN(ResManager.loadKDString("MRP计划建议自动投放失败通知", "MessageServiceHelper_2",
							"mmc-mrp-business", new Object[0]));
					title.setLocaleValue_zh_TW(ResManager.loadKDString("MRP计划建议自动投放失败通知", "MessageServiceHelper_3",
							"mmc-mrp-business", new Object[0]));
					message.setMessageTitle(title);
					// Only zh_CN carries the text, and it falls back to an empty string when the
					// built content is blank. en and zh_TW are set to empty strings.
					final ILocaleString content = new LocaleString();
					content.setLocaleValue_en("");
					if (queryFilter != null && queryFilter.length() > 0 && !StringUtils.isBlank(queryFilter)) {
						content.setLocaleValue_zh_CN(queryFilter);
					} else {
						content.setLocaleValue_zh_CN("");
					}
					content.setLocaleValue_zh_TW("");
					message.setMessageContent(content);
					final ILocaleString tag = new LocaleString();
					tag.setLocaleValue(
							ResManager.loadKDString("紧急", "MessageServiceHelper_4", "mmc-mrp-business", new Object[0]));
					message.setMessageTag(tag);
					// setUserIds takes a List, so the set is copied into one; the order follows
					// the set's iteration order.
					final List<Long> receivers = new ArrayList<Long>(notifiers);
					message.setUserIds(receivers);
					message.setSenderId(RequestContext.get().getCurrUserId());
					message.setType("message");
					message.setEntityNumber("mrp_dropplanorderlog");
					if (queryURL != null && queryURL.length() > 0 && !StringUtils.isBlank(queryURL)) {
						message.setContentUrl(queryURL);
					}
					MessageCenterServiceHelper.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Builds two strings in step: a readable content line, where each present part ends with a
	 * full-width semicolon, and a list URL that carries the same values as query parameters. With
	 * run number P01, organization id 100, failtype A and notifiers {7}, the URL ends with
	 * &param1=FromMsgCenter&q_caculatelog.number=P01&q_proorpurorg=100&q_failtype=A&notifiers=[7].
	 */
	private static Map<String, String> dealContentAndUrl(final String planoperatenum, final DynamicObject org,
			final String failtype, final Set<Long> notifiers) {
		final Map<String, String> msgContent = new HashMap<String, String>(16);
		// Both keys are present from the start, so a caller's get always finds the key; the value
		// stays null only if its builder ends up empty.
		msgContent.put("MessageContent", null);
		msgContent.put("ContentUrl", null);
		final StringBuilder queryFilter = new StringBuilder();
		final StringBuilder queryURL = new StringBuilder();
		queryURL.append(UrlService.getDomainContextUrl());
		queryURL.append("/index.html?formId=mrp_dropplanorderlog&type=list");
		queryURL.append("&param1=FromMsgCenter");
		if (planoperatenum != null) {
			queryFilter.append(
					ResManager.loadKDString("计划运算号：", "MessageServiceHelper_1", "mmc-mrp-business", new Object[0]));
			queryFilter.append(planoperatenum).append('；');
			queryURL.append("&q_caculatelog.number=");
			queryURL.append(planoperatenum);
		}
		if (org != null) {
			queryFilter.append(
					ResManager.loadKDString("供应组织：", "MessageServiceHelper_5", "mmc-mrp-business", new Object[0]));
			// Uses the organization's name in the current locale, so org must have its name
			// property loaded.
			final String name = org.getLocaleString("name").getLocaleValue();
			queryFilter.append(name).append('；');
			queryURL.append("&q_proorpurorg=");
			queryURL.append(org.getLong("id"));
		}
		if (StringUtils.isNotBlank(failtype)) {
			queryFilter
					.append(ResManager.loadKDString("失败类型：", "MessageServiceHelper_6", "mmc-mrp-business", new Object[0]));
			String name = "";
			// A maps to the submit-failure label and B to the placement-failure label. Any other
			// non-blank code adds an empty label, but the separator is still appended and the raw
			// code still goes into q_failtype.
			if ("A".equals(failtype)) {
				name = ResManager.loadKDString("提交失败：", "MessageServiceHelper_7", "mmc-mrp-business",
						new Object[0]);
			} else if ("B".equals(failtype)) {
				name = ResManager.loadKDString("投放失败：", "MessageServiceHelper_8", "mmc-mrp-business",
						new Object[0]);
			}
			queryFilter.append(name).append('；');
			queryURL.append("&q_failtype=");
			queryURL.append(failtype);
		}
		if (notifiers != null && !notifiers.isEmpty()) {
			// The notifier id set is serialized to JSON and appended to the URL as is.
			final String notifierStr = SerializationUtils.toJsonString(notifiers);
			queryURL.append("&notifiers=");
			queryURL.append(notifierStr);
		}
		// This closing sentence is always appended, so the content is never empty, even when every
		// optional part is absent.
		queryFilter.append(ResManager.loadKDString("MRP计划建议自动投放失败，请处理！", "MessageServiceHelper_0", "mmc-mrp-business",
				new Object[0]));
		if (queryFilter != null && queryFilter.length() > 0) {
			msgContent.put("MessageContent", queryFilter.toString());
		}
		if (queryURL != null && queryURL.length() > 0) {
			msgContent.put("ContentUrl", queryURL.toString());
		}
		return msgContent;
	}
}
