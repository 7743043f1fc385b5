package kd.mmc.mrp.business.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Puts data into the stand-in's store: objects from name/value pairs, entry rows, dates.
 */
public final class StoreFixture {
    private StoreFixture() {
    }

    /** A new object of the entity with the given name/value pairs, not saved. */
    public static DynamicObject obj(String entity, Object... pairs) {
        // Pairs alternate a String name and a value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        DynamicObject object = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /** Saves the object (a missing id is generated) and returns it. */
    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
        // The same instance is returned, so callers read a generated id straight from it.
        return object;
    }

    public static DynamicObject save(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    /** Appends a row with the given pairs to the object's entry and returns the object. */
    public static DynamicObject entry(DynamicObject object, String entry, Object... pairs) {
        DynamicObject row = object.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        // The parent is returned, not the new row, so entry calls can be chained on one object.
        return object;
    }

    /** The start of a day, "yyyy-MM-dd". */
    public static Date day(String text) {
        try {
            // Parsed in the default time zone. Bad text is rethrown with the text as the message.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
