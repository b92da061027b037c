/*
 * Abstract data access over a RecordDao table supplied by getTable. runRequest pages rows through
 * RelationLookup, joining a caller filter, an optional cursor and a status-not-0 rule, and returns
 * a cursor for the next page. Writes store profiles with replaceItems, then run the lookup's
 * prepare and lookup steps and cache the result under PERSONA_DATA_CHANGED. Other methods read
 * single ids or delete and flag rows.
 */
package com.galmelin.instamessage.free.persona.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.db.sync.RecordDao;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.tormerio.util.Logger;
import com.eltevia.db.BaseDao;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.DbOperation;
import com.eltevia.db.query.OrderBy;
import com.eltevia.db.query.QueryResult;
import com.eltevia.db.query.ResultCallback;
import com.eltevia.db.query.UpdateValues;
import com.eltevia.db.query.WhereClause;

import java.util.ArrayList;

public abstract class PersonaDataSource extends BaseDao {

    protected RecordDao schema;
    protected RelationLookup loader;

    public PersonaDataSource() {
        loader = new RelationLookup();
        // getTable runs here, inside the superclass constructor, so a subclass's version runs
        // before that subclass's own field initializers and must not rely on them.
        schema = (RecordDao) getTable();
    }

    @Override
    protected abstract DbTable getTable();

    @Override
    protected WhereClause newWhere() {
        // Added by runRequest to every page query, so rows with status 0 never appear in a page.
        return new WhereClause(schema.status.notEqualTo(0));
    }

    /**
     * Newest sequenceId first; runRequest falls back to it when given no OrderBy, and buildQuery
     * when its options are null.
     */
    protected OrderBy defaultOptions() {
        return new OrderBy()
                .orderDesc(schema.sequenceId);
    }

    protected Column getPrimaryKey() {
        return schema.sequenceId;
    }

    /**
     * Builds the next page's cursor from an item's values in the given order, or the default
     * order; null when item is null.
     */
    private Object buildQuery(UserProfile item, OrderBy options) {
        WhereClause where = null;
        if (item != null) {
            if (options != null) {
                where = WhereClause.fromOrderValues(item, options);
            } else if (defaultOptions() != null) {
                where = WhereClause.fromOrderValues(item, defaultOptions());
            }
        }
        return where;
    }

    // A full page hands back a cursor built from its last item; otherwise the cursor is null.
    public void runRequest(final int limit, Object cursor, WhereClause where, final OrderBy options, final ListCallback callback) {
        if (where == null) {
            where = new WhereClause();
        }
        // Only a WhereClause cursor narrows the query; a cursor of any other type is ignored and
        // the first page is read.
        if (cursor != null && cursor instanceof WhereClause) {
            where.and(new WhereClause((WhereClause)cursor));
        }
        where.and(newWhere());

        final OrderBy mOptions = options == null ? new OrderBy(defaultOptions()) : options;
        mOptions.limit(limit);
        loader.query(where, mOptions, new ListCallback() {
            @Override
            public void onLoaded(ArrayList items, Object after) {
                if (callback != null) {
                    // A short or empty page ends paging: with limit 20, 20 items yield a cursor
                    // from the 20th, 13 items yield null.
                    if (items.size() <= 0 || items.size() != limit) {
                        after = null;
                    } else {
                        UserProfile lastItem = (UserProfile) items.get(items.size() - 1);
                        after = buildQuery(lastItem, mOptions);
                    }
                    callback.onLoaded(items, after);
                }
            }
        });
    }

    public Object removeAndNotify(final ArrayList items) {
        // Unlike removeList, the replace runs synchronously and its result is returned; the cache
        // chain starts only on a non-null result.
        QueryResult result = execute(DbOperation.replaceItems(schema, items, null));
        if (result != null) {
            loader.prepare(items, new ResultCallback() {
                @Override
                public void onResult(QueryResult result) {
                    loader.lookup(items, new ListCallback() {
                        @Override
                        public void onLoaded(ArrayList items, Object cursor) {
                            // The items the lookup returns, not the ones passed in, are what gets
                            // cached.
                            putCache(items, "PERSONA_DATA_CHANGED");
                        }
                    });
                }
            });
        }
        return result;
     }

    public void removeList(final ArrayList items) {
        // The save is asynchronous, so PERSONA_DATA_CHANGED comes after the rows are stored. A
        // stored row (same mid and seq_id) is updated, so hide and unhide change its flag. The
        // save's result is not checked.
        submit(DbOperation.replaceItems(schema, items, new ResultCallback() {
            @Override
            public void onResult(QueryResult result) {
                loader.prepare(items, new ResultCallback() {
                    @Override
                    public void onResult(QueryResult result) {
                        loader.lookup(items, new ListCallback() {
                            @Override
                            public void onLoaded(ArrayList items, Object cursor) {
                                putCache(items, "PERSONA_DATA_CHANGED");
                            }
                        });
                    }
                });
            }
        }));
    }

    public void removeItem(UserProfile item) {
        ArrayList<UserProfile> items = new ArrayList<>();
        items.add(item);
        removeAndNotify(items);
    }

    public void syncList(final ArrayList items) {
        // Same store, prepare, lookup and cache chain as removeList.
        submit(DbOperation.replaceItems(schema, items, new ResultCallback() {
            @Override
            public void onResult(QueryResult result) {
                loader.prepare(items, new ResultCallback() {
                    @Override
                    public void onResult(QueryResult result) {
                        loader.lookup(items, new ListCallback() {
                            @Override
                            public void onLoaded(ArrayList items, Object cursor) {
                                putCache(items, "PERSONA_DATA_CHANGED");
                            }
                        });
                    }
                });
            }
        }));
    }

    @Override
    public void flush() {
        loader.flush();
        super.flush();
    }

    public Long getLastId() {
        OrderBy filter = new OrderBy();
        filter.orderDesc(schema.sequenceId);
        // Reads one row after skipping getSyncStatus() - 1: a value of 3 gives the third highest
        // sequenceId.
        filter.limitOffset(1, schema.getSyncStatus() - 1);
        QueryResult result = execute(DbOperation.query(schema, null, filter, null));
        ArrayList list = RelationLookup.toItems(result);
        // Stays 0 when that offset is past the last row, so 0 also means no row.
        Long id = 0L;
        if (list.size() > 0) {
            Object value = schema.sequenceId.getValue(list.get(0));
            id = Long.parseLong(value.toString());
        }

        return id;
    }

    public Long getCurrentId() {
        WhereClause where = schema.status.equalTo(1);
        QueryResult result = execute(DbOperation.selectValue(schema, getPrimaryKey(), where, null));
        Long currentId = 0L;
        // An empty value, or one that does not parse, leaves the result at 0; the parse failure is
        // only logged.
        if (!TextUtils.isEmpty(result.value)) {
            try {
                currentId = Long.parseLong(result.value);
            } catch (Exception e) {
                Logger.error("err:" + e.getLocalizedMessage());
            }
        }
        return currentId;
    }

    public void deleteAll() {
        // Deletes only rows flagged isTemporary = 1, as setInactive sets them, not every row;
        // clearTable removes every row.
        WhereClause where = schema.isTemporary.equalTo(1);
        execute(DbOperation.delete(schema, where, null));
    }

    public void clearTable() {
        execute(DbOperation.delete(schema,(WhereClause) null,(ResultCallback) null));
    }

    public void setInactive() {
        ContentValues values = new ContentValues();
        // Sets the flag on every row, since updateValues gets a null where.
        values.put(schema.isTemporary.name, 1);
        updateValues(values, null);
    }

    private void updateValues(ContentValues uinstance, WhereClause where) {
        UpdateValues values = new UpdateValues(uinstance);
        // Submitted with an empty callback, so the caller gets no notice of when or whether the
        // update ran.
        submit(DbOperation.update(schema, values, where, new ResultCallback() {
            @Override
            public void onResult(QueryResult result) {

            }
        }));
    }
}
