/*
 * Fills the "entryentitys" grid one page at a time from a cached dataset and moves between its
 * pages. The rows come from a dataset cache that AdjustSuggestHelper builds from the QFilter made
 * by AdjustFilterHelper. Two page-cache keys are shared by all methods that load rows:
 * "dataset_cache" holds the cache id and "count_cache" holds the total row count. The model fields
 * "pagesize" (default 20) and "pageindex" hold the paging state. fillDatas builds the cache, and
 * toPageIndex rebuilds it only if the id is missing. atFirst, toFront, toBack and toLast only
 * change pageindex and load no rows.
 */
package kd.mmc.mrp.business.helper;

import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;

public class AdjustEntryGridHelper {

  private static final Logger logger = Logger.getLogger(AdjustEntryGridHelper.class.getName());


  /**
   * 加载子单据体
   * @param view 工作视图
   * @param model 视图模型
   */
  public static void fillDatas(IFormView view, AbstractFormDataModel model) {
    //清除原有数据
    model.deleteEntryData("entryentitys");
    //根据过滤条件获取过滤对象
    QFilter filter = AdjustFilterHelper.getFilters(view);
    //检查缓存中是否已有数据集合,如果有则先关闭
    String cacheId = view.getPageCache().get("dataset_cache");
    // A refresh replaces the earlier dataset, so the old cache is closed before a new id is stored
    // under the same key.
    if (StringUtils.isNotEmpty(cacheId)) {
      AdjustSuggestHelper.colseDataSetCache(cacheId);
    }
    //建立缓存
    cacheId = AdjustSuggestHelper.bulidDataSetCache(filter);
    //把缓存id保存到视图缓存对象中
    view.getPageCache().put("dataset_cache", cacheId);
    //准备写入的数据表
    TableValueSetter vs = new TableValueSetter(new String[0]);
    //开启模型初始化状态
    model.beginInit();
    //默认每页显示20条
    int pagesize = 20;
    // The pagesize field is read as a String and parsed, so a non-numeric value throws
    // NumberFormatException.
    if (model.getValue("pagesize") != null) {
      String pageSize = (String) model.getValue("pagesize");
      pagesize = Integer.parseInt(pageSize);
    }
    // The timing covers the cache read, the batch row creation and the view refresh, and is logged
    // at the end.
    Long startTime = System.currentTimeMillis();
    //从缓存中读取子单据体信息
    int count = AdjustSuggestHelper.loadDataByCache(cacheId, vs, 0, 1, pagesize);
    //把数据条数保存到视图缓存中
    view.getPageCache().put("count_cache",String.valueOf(count));
    //设置总页数显示
    Label sumLab = (Label) view.getControl("sumlabelap");
    // Total pages is count divided by pagesize, rounded up: 45 rows at 20 give 2 remainder 5, so 3
    // pages; 40 rows give 2 pages; 0 rows give 0 pages.
    int pageCount = 0;
    if (count % pagesize == 0) {
      pageCount = count / pagesize;
    } else {
      pageCount = count / pagesize + 1;
    }
    // The total-page label reuses one resource string, which toPageIndex and toPageSize also
    // write.
    sumLab.setText(String.format(ResManager.loadKDString("共%s页", "AdjustEntryGridHelper_0", "mmc-mrp-business", new Object[0]), pageCount));
    //批量增加行信息
    model.batchCreateNewEntryRow("entryentitys", vs);
    // Rows are added between beginInit and endInit, and the grid is redrawn only after updateView.
    model.endInit();
    view.updateView("entryentitys");
    //设置当前所在页数
    model.setValue("pageindex", Integer.valueOf(1));
    Long endTime = System.currentTimeMillis();
    // The logged value is wall-clock milliseconds for the whole load.
    logger.info("调整建议数据加载花费" + (endTime - startTime) + "ms");
  }


  /**
   * 转到首页
   * @param model 视图模型
   */
  public static void atFirst(IDataModel model) {
    // Only the index is set here; no rows are reloaded.
    model.setValue("pageindex", Integer.valueOf(1));

  }


  /**
   * 转到上一页
   * @param model 视图模型
   */
  public static void toFront(IDataModel model) {
    // A null pageindex leaves the index unchanged, and page 1 stays at 1 because only results of 1
    // or more are written.
    if (model.getValue("pageindex") != null) {
      int pageIndex = ((Integer) model.getValue("pageindex")).intValue();
      int frontIndex = pageIndex - 1;
      if (frontIndex >= 1) {
        model.setValue("pageindex", Integer.valueOf(frontIndex));
      }
    }
  }


  /**
   * 转到下一页
   * @param model 模型
   * @param count 总条数
   */
  public static void toBack(IDataModel model, int count) {
    // The page count is recomputed from the caller's count. With 45 rows at 20 per page there are
    // 3 pages, so on page 3 the index does not move.
    int pagesize = 20;
    if (model.getValue("pagesize") != null) {
      String pageSize = (String) model.getValue("pagesize");
      pagesize = Integer.parseInt(pageSize);
    }
    int pageCount = 0;
    if (count % pagesize == 0) {
      pageCount = count / pagesize;
    } else {
      pageCount = count / pagesize + 1;
    }
    if (model.getValue("pageindex") != null) {
      int pageIndex = ((Integer) model.getValue("pageindex")).intValue();
      int backIndex = pageIndex + 1;
      if (backIndex >= 1 && backIndex <= pageCount) {
        model.setValue("pageindex", Integer.valueOf(backIndex));
      }
    }
  }


  /**
   * 转到尾页
   * @param model 模型
   * @param count 总条数
   */
  public static void toLast(IDataModel model, int count) {
    // The page count uses the same rounding up as elsewhere. A count of 0 gives pageCount 0, so
    // pageindex becomes 0.
    int pagesize = 20;
    if (model.getValue("pagesize") != null) {
      String pageSize = (String) model.getValue("pagesize");
      pagesize = Integer.parseInt(pageSize);
    }
    int pageCount = 0;
    if (count % pagesize == 0) {
      pageCount = count / pagesize;
    } else {
      pageCount = count / pagesize + 1;
    }
    model.setValue("pageindex", Integer.valueOf(pageCount));
  }


  /**
   * Loads the requested page into the grid using the total count stored in the page cache, which
   * is 0 if the key is absent. The page label is refreshed first. An index past the last page is
   * clamped and written back without loading rows. Otherwise the grid rows are replaced and
   * count_cache is updated from the load.
   */
  public static void toPageIndex(IFormView view, AbstractFormDataModel model, int pageIndex) {
    String countStr = view.getPageCache().get("count_cache");
    int count = 0;
    if (StringUtils.isNotEmpty(countStr)) {
      count = Integer.parseInt(countStr);
    }
    //设置总页数显示
    Label sumLab = (Label) view.getControl("sumlabelap");
    Integer pageCount = Integer.valueOf(0);
    int pagesize = 20;
    if (model.getValue("pagesize") != null) {
      // String.valueOf also accepts a non-String pagesize value, where the other methods cast it
      // to String.
      String pageSize = String.valueOf(model.getValue("pagesize"));
      pagesize = Integer.parseInt(pageSize);
    }
    if (count % pagesize == 0) {
      pageCount = count / pagesize;
    } else {
      pageCount = count / pagesize + 1;
    }
    sumLab.setText(String.format(ResManager.loadKDString("共%s页", "AdjustEntryGridHelper_0", "mmc-mrp-business", new Object[0]), pageCount));

    // Out-of-range request: with 45 rows at 20 per page, asking for page 5 sets pageindex to 3 and
    // returns. The setValue is wrapped in beginInit/endInit and the grid keeps its current rows.
    if (pageIndex > pageCount.intValue()){
      pageIndex = pageCount.intValue();
      model.beginInit();
      model.setValue("pageindex", Integer.valueOf(pageIndex));
      model.endInit();
      return;
    }

    // Old rows are deleted before the cache is read, so the grid ends up holding only the
    // requested page.
    model.deleteEntryData("entryentitys");
    //开启模型初始化状态
    model.beginInit();
    String cacheId = view.getPageCache().get("dataset_cache");

    // If no dataset id is cached yet, the dataset is rebuilt from the current filter fields and
    // its id is saved for later calls.
    if (StringUtils.isEmpty(cacheId)) {
      QFilter filterInfo = AdjustFilterHelper.getFilters(view);
      cacheId = AdjustSuggestHelper.bulidDataSetCache(filterInfo);
      view.getPageCache().put("dataset_cache", cacheId);
    }
    //准备写入的数据表
    TableValueSetter vs = new TableValueSetter(new String[0]);
    //从缓存中读取子单据体信息
    count = AdjustSuggestHelper.loadDataByCache(cacheId, vs, 0, pageIndex, pagesize);
    // The count returned by the load replaces the cached total.
    view.getPageCache().put("count_cache", String.valueOf(count));
    //批量增加行信息
    model.batchCreateNewEntryRow("entryentitys", vs);
    model.endInit();
    view.updateView("entryentitys");
  }

  /**
   * Relabels the total pages for a new page size and reloads page 1 at that size. The count it
   * divides comes from count_cache, so a pagesize of 0 throws ArithmeticException.
   */
  public static void toPageSize(IFormView view, AbstractFormDataModel model, int pagesize) {
    Integer pageCount = Integer.valueOf(0);
    String countStr = view.getPageCache().get("count_cache");
    int count = 0;
    if (StringUtils.isNotEmpty(countStr)) {
      count = Integer.parseInt(countStr);
    }
    if (count % pagesize == 0) {
      pageCount = count / pagesize;
    } else {
      pageCount = count / pagesize + 1;
    }
    Label sumLab = (Label) view.getControl("sumlabelap");
    sumLab.setText(String.format(ResManager.loadKDString("共%s页", "AdjustEntryGridHelper_0", "mmc-mrp-business", new Object[0]), pageCount));
    model.deleteEntryData("entryentitys");
    TableValueSetter vs = new TableValueSetter(new String[0]);
    String cacheId = view.getPageCache().get("dataset_cache");
    // Rows are reloaded and pageindex reset to 1 only when a dataset cache id exists. The grid
    // rows were already deleted above in either case.
    if (StringUtils.isNotEmpty(cacheId)) {
      count = AdjustSuggestHelper.loadDataByCache(cacheId, vs, 0, 1, pagesize);
      model.setValue("pageindex", Integer.valueOf(1));
      view.getPageCache().put("count_cache", String.valueOf(count));
      model.beginInit();
      model.batchCreateNewEntryRow("entryentitys", vs);
      model.endInit();
      view.updateView("entryentitys");
    }
  }

}
