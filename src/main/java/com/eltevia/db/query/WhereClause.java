/*
 * Accumulates a SQL condition as text, joining parts with AND and putting any part that contains
 * OR in parentheses so precedence holds. params collects the Column of each comparison, while
 * values are formatted straight into the text rather than bound.
 */
package com.eltevia.db.query;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class WhereClause {
    StringBuilder condition = new StringBuilder();
    public ArrayList params = new ArrayList<>();

    public WhereClause() {
    }

    public WhereClause(WhereClause orig) {
        if (orig != null) {
            this.condition.append(orig.toString());
            this.params.addAll(orig.params);
        }
    }

    /**
     * Turns each ASC or DESC item into a comparison with a subquery that applies the whole
     * ordering and its limit, e.g. DESC on t.id gives "t.id <= (SELECT t.id FROM t ORDER BY t.id
     * DESC  LIMIT n)"; CASE items are skipped.
     */
    public static WhereClause fromOrderBy(OrderBy preOrderBy) {
        WhereClause where = new WhereClause();
        Iterator it = preOrderBy.items.iterator();
        while (it.hasNext()) {
            OrderItem item = (OrderItem) it.next();
            Column c2 = item.column;
            StringBuilder sb = new StringBuilder();
            sb.append(c2.getFullName());
            if (item.order == SortOrder.DESC) {
                sb.append(" <= ");
            } else if (item.order == SortOrder.ASC) {
                sb.append(" >= ");
            } else {
                continue;
            }
            sb.append(" (SELECT ").append(c2.getFullName()).append(" FROM ").append(c2.table.tableName).append(preOrderBy.toString()).append(")");
            where.joinAnd(where.condition).append(sb);
        }
        return where;
    }

    /**
     * Fills the template with the operands, leaving it as is when none are given, after the column
     * name, e.g. EQUAL with 5 on t.a gives "t.a = 5 "; params gets the column, not the value.
     */
    static WhereClause forOperator(Column c, Operator op, Object... objects) {
        String sql = op.template;
        if (objects.length > 0) {
            sql = String.format(sql, objects);
        }
        WhereClause where = new WhereClause();
        where.condition.append(c.getFullName()).append(sql);
        where.params.add(c);
        return where;
    }

    /**
     * Builds column <= value for DESC items and >= for ASC items from obj's own values; a null obj
     * returns null, which and() skips.
     */
    public static WhereClause fromOrderValues(Object obj, OrderBy pkOrderBy) {
        if (obj == null) {
            return null;
        }
        WhereClause where = new WhereClause();
        Iterator it = pkOrderBy.items.iterator();
        while (it.hasNext()) {
            OrderItem item = (OrderItem) it.next();
            Column c = item.column;
            Object value = c.getValue(obj);
            if (item.order == SortOrder.DESC) {
                where.and(c.lessOrEqual(value));
            } else if (item.order == SortOrder.ASC) {
                where.and(c.greaterOrEqual(value));
            }
        }
        return where;
    }

    /**
     * Adds " AND " only when text already exists, first wrapping that text in parentheses if it
     * contains " OR ", so the earlier condition stays one unit.
     */
    private StringBuilder joinAnd(StringBuilder sb) {
        if (!TextUtils.isEmpty(sb)) {
            if (sb.toString().contains(" OR ")) {
                // parenthesize an OR condition in place before joining with AND
                sb.insert(0, "(").append(")");
            }
            sb.append(" AND ");
        }
        return sb;
    }

    private static String wrapOr(String s) {
        return s.contains(" OR ") ? "(" + s + ")" : s;
    }

    /**
     * Changes and returns this, skipping null clauses; e.g. "a=1" with "b=2 OR c=3" gives "a=1 AND
     * (b=2 OR c=3)".
     */
    public WhereClause and(WhereClause where, WhereClause... extra) {
        if (where != null) {
            joinAnd(this.condition).append(wrapOr(where.toString()));
            this.params.addAll(where.params);
        }
        for (WhereClause w : extra) {
            if (w != null) {
                joinAnd(this.condition).append(wrapOr(w.toString()));
                this.params.addAll(w.params);
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(this.condition) ? "" : this.condition.toString();
    }
}
