// Stand-in for the host's database and query engine: one in-memory store for the process.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class Store {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    public static final Map<String, CachedDataSet> CACHED_DATA_SETS = new HashMap<>();
    /** Cache key and field -> value and expiry time in milliseconds. */
    public static final Map<String, Object[]> CACHE = new HashMap<>();
    public static final Map<String, Set<String>> CACHE_SETS = new HashMap<>();
    /** Each lock: data id, group id, entity key, operation key. */
    public static final List<String[]> LOCKS = new ArrayList<>();
    public static final List<MessageInfo> OUTBOX = new ArrayList<>();
    public static final Map<String, Map<String, Object>> APP_PARAMETERS = new HashMap<>();
    public static final Map<Long, List<Long>> PERM_ORGS = new HashMap<>();
    public static final Map<String, Map<String, List<String>>> OP_BIZ_RULES = new HashMap<>();

    private static final Pattern INSERT = Pattern.compile(
            "(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\((.*)\\)\\s*");
    private static final Pattern UPDATE = Pattern.compile(
            "(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.*?)\\s+where\\s+(\\w+)\\s*=\\s*(.+?)\\s*");
    private static final Pattern DELETE = Pattern.compile(
            "(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*(.+?)\\s*");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Store() {
    }

    static void clear() {
        TABLES.clear();
        CACHED_DATA_SETS.clear();
        CACHE.clear();
        CACHE_SETS.clear();
        LOCKS.clear();
        OUTBOX.clear();
        APP_PARAMETERS.clear();
        PERM_ORGS.clear();
        OP_BIZ_RULES.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static List<DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    // ---- objects ----

    /** Inserts or replaces by id a deep copy; a missing or 0 id gets a new one, a text id is kept. */
    public static DynamicObject save(DynamicObject object) {
        if (!(object.getPkValue() instanceof String) && DynamicObject.toLong(object.getPkValue()) == 0L) {
            object.set("id", nextId());
        }
        DynamicObject copy = object.copy();
        List<DynamicObject> rows = table(object.getDataEntityType().getName());
        for (int i = 0; i < rows.size(); i++) {
            if (compare(rows.get(i).getPkValue(), copy.getPkValue()) == 0) {
                rows.set(i, copy);
                return object;
            }
        }
        rows.add(copy);
        return object;
    }

    /** The stored objects that match every filter, in store order (not copies). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<QFilter> conditions = flatten(filters);
        List<String> paths = paths(conditions);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject header : table(entity)) {
            String entry = entryOf(header, paths);
            for (DynamicObject entryRow : entryRows(header, entry)) {
                if (test(header, entry, entryRow, conditions)) {
                    found.add(header);
                    break;
                }
            }
        }
        return found;
    }

    public static DynamicObject findById(String entity, Object pk) {
        for (DynamicObject header : table(entity)) {
            if (pk != null && compare(header.getPkValue(), pk) == 0) {
                return header;
            }
        }
        return null;
    }

    /** Removes the matching headers and the rows of their entry table t_&lt;entity&gt;entry (fid = header id). */
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        table(entity).removeAll(found);
        table(entity + "entry").removeIf(
                row -> found.stream().anyMatch(header -> matches(row, "id", header.getPkValue())));
        return found.size();
    }

    // ---- queries ----

    /** Select list: comma separated "path [alias]"; one row per entry row when a path starts at an entry. */
    public static DataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            paths.add(parts[0]);
            names.add(parts.length > 1 ? parts[parts.length - 1] : parts[0]);
        }
        List<QFilter> conditions = flatten(filters);
        List<String> filterPaths = paths(conditions);
        List<Object[]> contexts = new ArrayList<>();
        for (DynamicObject header : table(entity)) {
            String entry = entryOf(header, paths);
            if (entry != null) {
                for (DynamicObject entryRow : entryRows(header, entry)) {
                    if (test(header, entry, entryRow, conditions)) {
                        contexts.add(new Object[] {header, entry, entryRow});
                    }
                }
            } else {
                String filterEntry = entryOf(header, filterPaths);
                for (DynamicObject entryRow : entryRows(header, filterEntry)) {
                    if (test(header, filterEntry, entryRow, conditions)) {
                        contexts.add(new Object[] {header, null, null});
                        break;
                    }
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                String path = parts[0];
                Comparator<Object[]> next = (a, b) -> compareForOrder(resolve(a, path), resolve(b, path));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            contexts.sort(order);
        }
        List<Row> rows = new ArrayList<>();
        for (Object[] context : contexts) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < paths.size(); i++) {
                Object value = resolve(context, paths.get(i));
                if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                }
                values.put(names.get(i), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(new Row(values));
        }
        return new DataSet(names, rows);
    }

    private static List<QFilter> flatten(QFilter[] filters) {
        List<QFilter> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                addConditions(filter, conditions);
            }
        }
        return conditions;
    }

    private static List<String> paths(List<QFilter> conditions) {
        List<String> paths = new ArrayList<>();
        for (QFilter condition : conditions) {
            paths.add(condition.getProperty());
        }
        return paths;
    }

    private static void addConditions(QFilter filter, List<QFilter> conditions) {
        if (filter != null) {
            conditions.add(filter);
            for (QFilter nest : filter.getNests()) {
                addConditions(nest, conditions);
            }
        }
    }

    /** The first step of a path that is an entry collection of this header, else null. */
    private static String entryOf(DynamicObject header, List<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && header.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    private static List<DynamicObject> entryRows(DynamicObject header, String entry) {
        List<DynamicObject> rows = entry == null ? null : header.getDynamicObjectCollection(entry);
        return rows == null || rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows;
    }

    private static Object resolve(Object[] context, String path) {
        return resolve((DynamicObject) context[0], (String) context[1], (DynamicObject) context[2], path);
    }

    private static Object resolve(DynamicObject header, String entry, DynamicObject entryRow, String path) {
        if (NUMBER.matcher(path).matches()) {
            return new BigDecimal(path);
        }
        if (entry != null && path.startsWith(entry + ".")) {
            return entryRow == null ? null : walk(entryRow, path.substring(entry.length() + 1));
        }
        return walk(header, path);
    }

    /** A path step past a plain value (other than id) goes on from the stored object with that pk, in any table. */
    private static Object walk(DynamicObject object, String path) {
        Object value = object.get(path);
        int dot = path.indexOf('.');
        if (value != null || dot < 0) {
            return value;
        }
        Object first = object.get(path.substring(0, dot));
        DynamicObject next = first instanceof DynamicObject ? (DynamicObject) first : findByPk(first);
        return next == null ? null : walk(next, path.substring(dot + 1));
    }

    private static DynamicObject findByPk(Object pk) {
        for (String entity : TABLES.keySet()) {
            DynamicObject found = findById(entity, pk);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean test(DynamicObject header, String entry, DynamicObject entryRow, List<QFilter> conditions) {
        for (QFilter condition : conditions) {
            Object value = resolve(header, entry, entryRow, condition.getProperty());
            if (!test(value, condition.getCP().trim().toLowerCase(), condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** One condition; as in SQL, any comparison with a null value is false. */
    private static boolean test(Object value, String cp, Object expected) {
        if ("is not null".equals(cp)) {
            return value != null;
        }
        if (value == null) {
            return false;
        }
        switch (cp) {
            case "in":
            case "not in":
                boolean found = false;
                for (Object element : elements(expected)) {
                    // Null elements are skipped, so a value missing from the other elements passes
                    // "not in". In SQL, "not in" over a list that holds a null is never true.
                    if (element != null && compare(value, element) == 0) {
                        found = true;
                        break;
                    }
                }
                return "in".equals(cp) == found;
            case "like":
                // Here "like" is a plain substring test, so % and _ are matched as ordinary
                // characters. In SQL LIKE they are wildcards.
                return expected != null && normalize(value).toString().contains(normalize(expected).toString());
            default:
                break;
        }
        if (expected == null) {
            return false;
        }
        int result = compare(value, expected);
        switch (cp) {
            case "=":
                return result == 0;
            case "!=":
            case "<>":
                return result != 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static Collection<?> elements(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Character || value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    /** Compares two non-null values: by pk, numbers by value, dates by time, else as text. */
    private static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == y ? 0 : (x == null ? -1 : 1);
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null && (x instanceof Number || y instanceof Number)) {
            return nx.compareTo(ny);
        }
        return x.toString().compareTo(y.toString());
    }

    private static int compareForOrder(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return compare(a, b);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return NUMBER.matcher(text).matches() ? new BigDecimal(text) : null;
    }

    // ---- SQL ----

    /** Runs insert, update or delete statements, one per parameter row. */
    public static void executeBatch(String sql, List<Object[]> params) {
        for (Object[] row : params) {
            execute(sql, row == null ? new Object[0] : row);
        }
    }

    /**
     * Only three statement shapes are understood here: insert into a table with a column list and
     * a values list, update with a single "where column = value", and delete with a single "where
     * column = value". Anything else throws, including a where clause joined with "and". A SQL
     * database also accepts compound conditions and other statements.
     */
    private static void execute(String sql, Object[] params) {
        int[] next = {0};
        Matcher m = INSERT.matcher(sql);
        if (m.matches()) {
            List<String> columns = split(m.group(2));
            List<String> values = split(m.group(3));
            String entity = entityOfTable(m.group(1));
            DynamicObject object = new DynamicObject(entity);
            for (int i = 0; i < columns.size(); i++) {
                object.set(property(columns.get(i)), value(values.get(i), params, next));
            }
            table(entity).add(object);
            return;
        }
        m = UPDATE.matcher(sql);
        if (m.matches()) {
            Map<String, Object> sets = new LinkedHashMap<>();
            for (String assignment : split(m.group(2))) {
                String[] parts = assignment.split("=", 2);
                sets.put(property(parts[0].trim()), value(parts[1].trim(), params, next));
            }
            String key = property(m.group(3));
            Object keyValue = value(m.group(4), params, next);
            for (DynamicObject object : table(entityOfTable(m.group(1)))) {
                if (matches(object, key, keyValue)) {
                    sets.forEach(object::set);
                }
            }
            return;
        }
        m = DELETE.matcher(sql);
        if (m.matches()) {
            String key = property(m.group(2));
            Object keyValue = value(m.group(3), params, next);
            table(entityOfTable(m.group(1))).removeIf(object -> matches(object, key, keyValue));
            return;
        }
        throw new IllegalArgumentException("statement not understood: " + sql);
    }

    /** Whether the property holds that value; a null on either side never matches. */
    private static boolean matches(DynamicObject object, String key, Object value) {
        return object.get(key) != null && value != null && compare(object.get(key), value) == 0;
    }

    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                parts.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString().trim());
        return parts;
    }

    /**
     * Each value must be a ?, a quoted text or a plain number. Unlike SQL, NULL and expressions
     * such as "fqty + ?" throw here. A doubled quote inside quoted text is kept as two quotes
     * rather than read as one.
     */
    private static Object value(String token, Object[] params, int[] next) {
        String text = token.trim();
        if ("?".equals(text)) {
            return params[next[0]++];
        }
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (NUMBER.matcher(text).matches()) {
            return text.contains(".") ? new BigDecimal(text) : Long.valueOf(text);
        }
        throw new IllegalArgumentException("value not understood: " + token);
    }

    private static String entityOfTable(String tableName) {
        String table = tableName.toLowerCase();
        if ("t_msplan_change_record".equals(table)) {
            return "msplan_net_change_record";
        }
        if (!table.startsWith("t_")) {
            throw new IllegalArgumentException("unknown table " + tableName);
        }
        return table.substring(2);
    }

    /** Column f&lt;name&gt; is property &lt;name&gt;; f&lt;name&gt;id (other than fid) is reference &lt;name&gt;. */
    private static String property(String columnName) {
        String column = columnName.trim().toLowerCase();
        if ("fid".equals(column)) {
            return "id";
        }
        if (!column.startsWith("f") || column.length() < 2) {
            throw new IllegalArgumentException("unknown column " + columnName);
        }
        if (column.endsWith("id") && column.length() > 3) {
            return column.substring(1, column.length() - 2);
        }
        return column.substring(1);
    }
}
