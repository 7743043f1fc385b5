/*
 * Maps property classes from kd.bos.entity.property to localized type labels, with one constant
 * per supported property type. Each constant pairs a label loaded through ResManager with the
 * class it stands for. The static getName lookup scans the constants to turn a property class back
 * into its label.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

/**
 * getName returns the first constant whose class matches, so if two constants ever held the same
 * class, the one declared earlier would win.
 */
public enum EntityFieldTypeEnum {
	/**
	 * Each label is loaded only once, when the enum class is initialized, from an
	 * EntityFieldTypeEnum_n resource key in the scmc-im-common project. It stays fixed after that.
	 */
	TIMEPROP(
			ResManager.loadKDString("日期型", "EntityFieldTypeEnum_0", "scmc-im-common", new Object[0]),
			TimeProp.class, null),
	TEXTPROP(
			ResManager.loadKDString("文本型", "EntityFieldTypeEnum_1", "scmc-im-common", new Object[0]),
			TextProp.class, ""),
	LARGETEXTPROP(
			ResManager.loadKDString("大文本型", "EntityFieldTypeEnum_2", "scmc-im-common", new Object[0]),
			LargeTextProp.class, null),
	MULILANGTEXTPROP(
			ResManager.loadKDString("多语言文本型", "EntityFieldTypeEnum_3", "scmc-im-common", new Object[0]),
			MuliLangTextProp.class, ""),
	TEXTAREAPROP(
			ResManager.loadKDString("多行文本型", "EntityFieldTypeEnum_4", "scmc-im-common", new Object[0]),
			TextAreaProp.class, ""),
	BIGINTPROP(
			ResManager.loadKDString("长整数", "EntityFieldTypeEnum_5", "scmc-im-common", new Object[0]),
			BigIntProp.class, 0L),
	INTEGERPROP(
			ResManager.loadKDString("整数", "EntityFieldTypeEnum_6", "scmc-im-common", new Object[0]),
			IntegerProp.class, 0),
	PRICEPROP(
			ResManager.loadKDString("金额型", "EntityFieldTypeEnum_7", "scmc-im-common", new Object[0]),
			PriceProp.class, new BigDecimal("0")),
	/**
	 * This constant reuses resource key EntityFieldTypeEnum_0 from TIMEPROP, so getName gives
	 * DateTimeProp and TimeProp the same label.
	 */
	DATETIMEPROP(
			ResManager.loadKDString("日期型", "EntityFieldTypeEnum_0", "scmc-im-common", new Object[0]),
			DateTimeProp.class, null),
	UNITPROP(
			ResManager.loadKDString("计量单位", "EntityFieldTypeEnum_8", "scmc-im-common", new Object[0]),
			UnitProp.class, 0L),
	QTYPROP(
			ResManager.loadKDString("数量型", "EntityFieldTypeEnum_9", "scmc-im-common", new Object[0]),
			QtyProp.class, new BigDecimal("0")),
	BOOLEANPROP(
			ResManager.loadKDString("布尔型", "EntityFieldTypeEnum_10", "scmc-im-common", new Object[0]),
			BooleanProp.class, false),
	CREATERPROP(
			ResManager.loadKDString("创建人", "EntityFieldTypeEnum_11", "scmc-im-common", new Object[0]),
			CreaterProp.class, 0L),
	MODIFIERPROP(
			ResManager.loadKDString("修改人", "EntityFieldTypeEnum_12", "scmc-im-common", new Object[0]),
			ModifierProp.class, 0L),
	ORGPROP(
			ResManager.loadKDString("组织", "EntityFieldTypeEnum_13", "scmc-im-common", new Object[0]),
			OrgProp.class, 0L),
	MAINORGPROP(
			ResManager.loadKDString("主业务组织", "EntityFieldTypeEnum_14", "scmc-im-common", new Object[0]),
			MainOrgProp.class, 0L),
	MATERIELPROP(
			ResManager.loadKDString("物料", "EntityFieldTypeEnum_15", "scmc-im-common", new Object[0]),
			MaterielProp.class, 0L),
	GROUPPROP(
			ResManager.loadKDString("分组", "EntityFieldTypeEnum_16", "scmc-im-common", new Object[0]),
			GroupProp.class, 0L),
	BASEDATAPROP(
			ResManager.loadKDString("基础资料", "EntityFieldTypeEnum_17", "scmc-im-common", new Object[0]),
			BasedataProp.class, 0L),
	USERPROP(
			ResManager.loadKDString("用户", "EntityFieldTypeEnum_18", "scmc-im-common", new Object[0]),
			UserProp.class, 0L),
	FLEXPROP(
			ResManager.loadKDString("弹性域", "EntityFieldTypeEnum_19", "scmc-im-common", new Object[0]),
			FlexProp.class, 0L),
	MULBASEDATAPROP(
			ResManager.loadKDString("多类别基础资料类型", "EntityFieldTypeEnum_20", "scmc-im-common", new Object[0]),
			ItemClassTypeProp.class, ""),
	MULBASEDATA(
			ResManager.loadKDString("多类别基础资料", "EntityFieldTypeEnum_21", "scmc-im-common", new Object[0]),
			ItemClassProp.class, 0L),
	COMBOPROP(
			ResManager.loadKDString("下拉列表", "EntityFieldTypeEnum_22", "scmc-im-common", new Object[0]),
			ComboProp.class, ""),
	DECIMALPROP(
			ResManager.loadKDString("数值", "EntityFieldTypeEnum_23", "scmc-im-common", new Object[0]),
			DecimalProp.class, new BigDecimal("0"));

	/**
	 * getName returns this localized label, not Enum.name(), so getName(TextProp.class) yields the
	 * text-type label rather than "TEXTPROP".
	 */
	private String name;
	/**
	 * getName compares this property class with Class.equals.
	 */
	private Class<?> value;

	/**
	 * Enum constructors run once per constant during class initialization, so both fields are
	 * fixed for the life of the class.
	 */
	private EntityFieldTypeEnum(String name, Class<?> value, Object defaultValue) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Walks values() in declaration order and returns the label of the first constant whose class
	 * equals the argument, or null when none does. A null argument also gives null because
	 * Class.equals(null) is false. For example, getName(QtyProp.class) stops at QTYPROP, the
	 * eleventh constant.
	 */
	public static String getName(Class<?> value) {
		String name = null;
		for (EntityFieldTypeEnum type : values()) {
			// Class objects compare by identity here, so a subclass of a listed property class
			// finds no match, even though it is an instance of that type.
			if (type.getValue().equals(value)) {
				name = type.name;
				break;
			}
		}
		return name;
	}

	public Class<?> getValue() {
		return this.value;
	}
}
