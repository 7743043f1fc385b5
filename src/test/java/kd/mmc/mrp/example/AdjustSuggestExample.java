/*
 * Saves two calculation logs of plan 7 in org 100, with thirty suggestions on the newer log
 * MRP-0002 and one on the older. It then opens the report with MRP-0002 as planno, the four
 * attribute flags true and 20 rows a page. It prints that page, moves to the last page and prints
 * again.
 */
package kd.mmc.mrp.example;

import static kd.mmc.mrp.business.helper.StoreFixture.day;
import static kd.mmc.mrp.business.helper.StoreFixture.save;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.standin.StandIn;
import kd.mmc.mrp.business.helper.AdjustEntryGridHelper;
import kd.mmc.mrp.business.helper.AdjustSuggestHelper;

/**
 * Does the platform's part for the adjust suggestion report: puts calculation logs and suggestions
 * into the stand-in's store, opens the report's view, sets the filters a user would set and pages
 * through the grid.
 */
public class AdjustSuggestExample {

    public static void main(String[] args) {
        StandIn.reset();
        // User 1001 and org 100 form the context; org 100 matches the createorg of both logs saved
        // below.
        RequestContext.get().setCurrUserId(1001L);
        RequestContext.get().setOrgId(100L);

        DynamicObject oldLog = save("mrp_caculate_log", "number", "MRP-0001", "plangram", 7L, "runtype", "A",
                "calculatestatus", "A", "clearstatus", "A", "operatmodekey", "mrp_globalplan", "startdate",
                day("2026-12-01"), "createorg", 100L);
        DynamicObject log = save("mrp_caculate_log", "number", "MRP-0002", "plangram", 7L, "runtype", "A",
                "calculatestatus", "A", "clearstatus", "A", "operatmodekey", "mrp_globalplan", "startdate",
                day("2026-12-10"), "createorg", 100L);
        // Materials M-001 to M-003. Suggestion i takes materials[i % 3], so i = 1, 2 and 3 get
        // M-002, M-003 and M-001, and the cycle repeats.
        DynamicObject[] materials = new DynamicObject[3];
        for (int i = 0; i < materials.length; i++) {
            materials[i] = save("bd_material", "number", "M-00" + (i + 1), "name", "物料" + (i + 1));
        }
        for (int i = 1; i <= 30; i++) {
            // Thirty rows on MRP-0002 with entryseq MRP-0002-i, billno PO-(100+i) and qty 10*i, so
            // 10 to 300. All share the same origin and suggest dates.
            save("mrp_adjustsuggest", "plannum", log, "entryseq", "MRP-0002-" + i, "billno", "PO-" + (100 + i),
                    "lineno", "1", "materiel", materials[i % 3], "materialattr", "10040", "releasestatus", Boolean.FALSE,
                    "adjustsuggest", "1", "qty", new BigDecimal(10 * i), "origindate", day("2026-12-20"),
                    "suggestdate", day("2026-12-24"));
        }
        // The only suggestion on oldLog; it has no qty or dates.
        save("mrp_adjustsuggest", "plannum", oldLog, "entryseq", "MRP-0001-1", "billno", "PO-001", "lineno", "1",
                "materiel", materials[0], "materialattr", "10040", "releasestatus", Boolean.FALSE);

        IFormView view = StandIn.newFormView();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        model.setValue("planno", log);
        model.setValue("ismanuattr", Boolean.TRUE);
        model.setValue("ispurattr", Boolean.TRUE);
        model.setValue("isoutattr", Boolean.TRUE);
        model.setValue("isassitant", Boolean.TRUE);
        // The page size is given as text, not as a number.
        model.setValue("pagesize", "20");

        // Fills the first page. count_cache must be in the page cache afterwards, because the
        // toBack line parses it and parseInt throws on null.
        AdjustEntryGridHelper.fillDatas(view, model);
        print(view, model);
        AdjustEntryGridHelper.toBack(model, Integer.parseInt(view.getPageCache().get("count_cache")));
        // Refills the grid for the page index that toBack left in the model.
        AdjustEntryGridHelper.toPageIndex(view, model, (Integer) model.getValue("pageindex"));
        print(view, model);
    }

    private static void print(IFormView view, AbstractFormDataModel model) {
        // The label's text and the current page index head each printed page.
        Label label = view.getControl("sumlabelap");
        System.out.println("Page " + model.getValue("pageindex") + " (" + label.getText() + "):");
        for (DynamicObject row : model.getEntryEntity("entryentitys")) {
            System.out.println("  " + row.getString("entryseq") + "  " + row.getString("billno") + "  qty "
                    + row.getBigDecimal("qty") + "  suggest " + row.getString("adjustsuggest") + "  origin "
                    + AdjustSuggestHelper.getShortDateStr(row.getDate("origindate")));
        }
    }
}
