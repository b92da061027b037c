/*
 * One sort key: a column with ASC or DESC, or with CASE and the ordered values used to rank rows.
 */
package com.eltevia.db.query;

import java.util.ArrayList;

public class OrderItem {
    ArrayList caseValues;
    Column column;
    SortOrder order;

    public OrderItem(Column c, SortOrder order2) {
        this.column = c;
        this.order = order2;
    }

    public OrderItem(Column c, ArrayList values) {
        this.column = c;
        this.order = SortOrder.CASE;
        this.caseValues = values;
    }
}
