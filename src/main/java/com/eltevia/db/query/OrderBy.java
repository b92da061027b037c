/*
 * Builds ORDER BY text with an optional LIMIT from a list of items, each sorting a column
 * ascending, descending, or by a CASE ranking of listed values. Builder methods append and return
 * this for chaining; WhereClause also reads the package-private items list.
 */
package com.eltevia.db.query;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class OrderBy {
    /**
     * Each limit call replaces this text, so only the last one applies.
     */
    private StringBuilder limitClause = new StringBuilder();

    ArrayList<OrderItem> items = new ArrayList<>();

    public OrderBy() {
    }

    /**
     * Copies the item list and the limit text; the OrderItem objects themselves stay shared with
     * base.
     */
    public OrderBy(OrderBy base) {
        this.items.addAll(base.items);
        this.limitClause.append(base.limitClause);
    }

    public OrderBy limit(int count) {
        this.limitClause = new StringBuilder(" LIMIT ").append(count);
        return this;
    }

    public OrderBy limitOffset(int count, int offset) {
        this.limitClause = new StringBuilder(" LIMIT ").append(count).append(" OFFSET ").append(offset);
        return this;
    }

    public OrderBy orderAsc(Column c, Column... cs) {
        this.items.add(new OrderItem(c, SortOrder.ASC));
        for (Column sc : cs) {
            this.items.add(new OrderItem(sc, SortOrder.ASC));
        }
        return this;
    }

    /**
     * Ranks rows by where the column's value appears in values, the first listed value sorting
     * first; values go into the SQL as written, so strings must carry their own quotes.
     */
    public OrderBy orderCase(Column c, String... values) {
        this.items.add(new OrderItem(c, new ArrayList(Arrays.asList(values))));
        return this;
    }

    public OrderBy orderDesc(Column c, Column... cs) {
        this.items.add(new OrderItem(c, SortOrder.DESC));
        for (Column sc : cs) {
            this.items.add(new OrderItem(sc, SortOrder.DESC));
        }
        return this;
    }

    /**
     * E.g. orderDesc on column t.a plus limit(10) gives " ORDER BY t.a DESC  LIMIT 10"; with no
     * items, ORDER BY is dropped and only the limit text remains, which may be empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(" ORDER BY ");
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            OrderItem item = (OrderItem) it.next();
            Column c = item.column;
            if (item.order == SortOrder.CASE) {
                sb.append(" CASE ").append(c.getFullName());
                int i = 0;
                Iterator it2 = item.caseValues.iterator();
                while (it2.hasNext()) {
                    sb.append(" WHEN ").append((String) it2.next()).append(" THEN ").append(i).append(" ");
                    i++;
                }
                sb.append(" END ");
            } else {
                sb.append(c.getFullName()).append(item.order.sql);
            }
            sb.append(",");
        }
        if (this.items.size() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        } else {
            sb = new StringBuilder();
        }
        if (!TextUtils.isEmpty(this.limitClause)) {
            sb.append(this.limitClause);
        }
        return sb.toString();
    }
}
