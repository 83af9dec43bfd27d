// Stand-in for xUtils 2 (com.lidroid.xutils) Selector: names the entity class and a WHERE condition for DbUtils.findFirst.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Selector {

    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=", "LIKE");

    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** Adds "column op ?" (joined by AND); the value goes in as an SQL parameter, a null one as IS [NOT] NULL. */
    public Selector where(String columnName, String op, Object value) {
        String operator = op.trim().toUpperCase();
        if (!OPERATORS.contains(operator)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('"').append(columnName.replace("\"", "\"\"")).append('"');
        if (value == null && operator.equals("=")) {
            where.append(" IS NULL");
        } else if (value == null && (operator.equals("!=") || operator.equals("<>"))) {
            where.append(" IS NOT NULL");
        } else if (value == null) {
            throw new IllegalArgumentException("null needs = or !=");
        } else {
            where.append(' ').append(operator).append(" ?");
            args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
        }
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The condition without "WHERE", or null when there is none. */
    public String getWhereClause() {
        return where.length() == 0 ? null : where.toString();
    }

    public String[] getWhereArgs() {
        return args.toArray(new String[0]);
    }
}
