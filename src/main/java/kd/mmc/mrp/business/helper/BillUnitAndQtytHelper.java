/*
 * Computes the conversion rate between two units of a material. Two overloads keep results in a
 * string cache, either a page cache or a caller-owned map, keyed by the material and both unit
 * ids. On a miss they call the uncached three-argument method, which asks BaseDataServiceHelper
 * for the conversion. A missing id, a missing conversion or an error gives zero instead of null,
 * and zero is cached like any other rate.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单位转换
 *
 */
public class BillUnitAndQtytHelper {

    private static final Log log = LogFactory.getLog(BillUnitAndQtytHelper.class);

    /**
     * 获取单位转换率
     *
     * @param materialId
     * @param srcUnitId
     * @param desUnitId
     * @param pageCache
     * @return
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId, IPageCache pageCache) {
        // Any null id returns zero at once and writes nothing to the cache.
        if (materialId == null || srcUnitId == null || desUnitId == null) {
            return BigDecimal.ZERO;
        }
        // For example, material 10 with units 2 and 3 gives the key "unitRateCache__10_2_3". The
        // doubled underscore comes from the prefix ending in "_" and another "_" being appended.
        StringBuilder cachekeySb = new StringBuilder("unitRateCache_").append("_").append(materialId).append("_").append(srcUnitId).append("_").append(desUnitId);
        String cachekey = cachekeySb.toString();
        String rateCache = pageCache.get(cachekey);
        if (StringUtils.isNotBlank(rateCache)) {
            return new BigDecimal(rateCache);
        }

        BigDecimal unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);

        // A zero rate is stored as "0", which is not blank, so later calls with the same key
        // return it without another lookup.
        unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
        pageCache.put(cachekey, unitRate.toString());
        return unitRate;
    }


    /**
     * 获取单位转换率
     *
     * @param materialId
     * @param srcUnitId
     * @param desUnitId
     * @param cacheMap
     * @return
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId,
            Map<String, String> cacheMap) {

        if (materialId == null || srcUnitId == null || desUnitId == null) {
            return BigDecimal.ZERO;
        }

        StringBuilder cachekeySb = new StringBuilder("unitRateCache_").append("_").append(materialId).append("_")
                .append(srcUnitId).append("_").append(desUnitId);

        String cachekey = cachekeySb.toString();
        String rateCache = cacheMap.get(cachekey);
        if (StringUtils.isNotBlank(rateCache)) {
            return new BigDecimal(rateCache);
        }

        // The map receives new entries, so it must be mutable, and its contents last as long as
        // the caller keeps it.
        BigDecimal unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);
        unitRate = unitRate == null ? BigDecimal.ZERO : unitRate;
        cacheMap.put(cachekey, unitRate.toString());
        return unitRate;

    }

    /**
     * 根据换算策略计算物料srcUnitId对应单位值转成destUnitId后的值
     * 参数说明: materialId:物料ID; srcUnitId:原单位ID; destUnitId:目标单位ID;
     **/
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = null;
        if (materialId != null && srcUnitId != null && desUnitId != null) {
            // Identical units give a rate of exactly 1 without querying the conversion.
            if (srcUnitId.longValue() == desUnitId.longValue()) {
                unitRate = BigDecimal.ONE;
            } else {
                try {
                    DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
                    // The rate is numerator divided by denominator, rounded half up to 10 decimals.
                    // For example, 1/3 gives 0.3333333333. A zero numerator, a missing conversion or
                    // any exception gives 0. A zero denominator throws inside the try block and also
                    // ends as 0.
                    if (muConv != null && muConv.getInt("numerator") != 0) {
                        unitRate = new BigDecimal(muConv.getInt("numerator")).divide(
                                new BigDecimal(muConv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP);
                    }
                } catch (Exception e) {
                    log.error("获取两个单位的换算率出现异常", e);
                }
            }
        } else {
            unitRate = BigDecimal.ZERO;
        }
        // Covers a conversion that is missing, has a zero numerator, or threw an exception, so
        // callers never receive null.
        if (unitRate == null) {
            unitRate = BigDecimal.ZERO;
        }
        return unitRate;

    }

}
