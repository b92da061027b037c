/*
 * Binds the persona data source to likePassiveTable, which must also be a BaseContributeDao and
 * ContributeHistoryDao for the casts below. Two paged listings serve visible rows ranked by
 * contribute and hidden rows by update time. fetchIds starts two sums and reports them together
 * once both have arrived, saveCurrent submits a table-wide update of the contribute columns, and
 * addPersona saves one profile through the asynchronous write path.
 */
package com.galmelin.instamessage.free.persona.dao;

import com.galmelin.instamessage.free.account.db.sync.BaseContributeDao;
import com.galmelin.instamessage.free.account.db.sync.ContributeHistoryDao;
import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbTable;
import com.eltevia.db.StringCallback;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;
import com.eltevia.db.query.DbOperation;
import com.eltevia.db.query.OrderBy;
import com.eltevia.db.query.UpdateValues;
import com.eltevia.db.query.WhereClause;

import java.util.ArrayList;

public class PersonaLoader extends PersonaDataSource {

    @Override
    protected DbTable getTable() {
        return PersonaDatabase.getInstance().likePassiveTable;
    }

    public void loadPersonas(int limit, Object cursor, final ListCallback callback) {
        // Ranks by contribute, highest first, and breaks ties by seq_id. runRequest also drops
        // rows whose status is 0.
        OrderBy filter = new OrderBy()
                .orderDesc(PersonaDatabase.getInstance().likePassiveTable.contribute, PersonaDatabase.getInstance().likePassiveTable.sequenceId);
        WhereClause where = new WhereClause(PersonaDatabase.getInstance().likePassiveTable.isHidden.notEqualTo(1));

        runRequest(limit, cursor, where, filter, callback);
    }

    public void loadPersonaList(int limit, Object cursor, final ListCallback callback) {
        OrderBy filter = new OrderBy();
        // Hidden rows only, oldest update first. This is the reverse of loadPersonas, which
        // excludes them.
        filter.orderAsc(PersonaDatabase.getInstance().likePassiveTable.updateTime);
        WhereClause where = new WhereClause(PersonaDatabase.getInstance().likePassiveTable.isHidden.equalTo(1));

        runRequest(limit, cursor, where, filter, callback);
    }

    @Override
    protected OrderBy defaultOptions() {
        // Only used when runRequest gets no OrderBy; both loaders here pass their own.
        return new OrderBy().orderDesc(PersonaDatabase.getInstance().likePassiveTable.contribute, schema.sequenceId);
    }

    /**
     * Integer.MIN_VALUE marks a sum that has not yet arrived for the current fetchIds call.
     */
    int firstValue, secondValue;

    // Runs two sums; the callback fires once both values have arrived.
    public void fetchIds(final PairCallback callback) {
        // Both are reset before either query starts, so a value left from an earlier call cannot
        // complete the pair.
        secondValue = Integer.MIN_VALUE;
        firstValue = Integer.MIN_VALUE;
        Column column = ((BaseContributeDao)getTable()).contribute;
        // Sum of contribute over all rows, with no filter.
        sumAsync(column, null, new StringCallback() {
            @Override
            public void onResult(String value) {
                firstValue = Integer.parseInt(value);
                // Whichever callback runs second sees the other value set and fires onPair.
                if (secondValue != Integer.MIN_VALUE) {
                    if (callback != null) {
                        callback.onPair(firstValue, secondValue);
                    }
                }
            }
        });

        WhereClause where = new WhereClause(((ContributeHistoryDao)getTable()).isHidden.equalTo(0));
        // A column whose name joins the contribute and previousContribute names with a minus sign,
        // so the sum totals each visible row's change: contribute 10 with previousContribute 7
        // adds 3.
        Column column2 = new Column(getTable(), ((BaseContributeDao) getTable()).contribute.name +  "-" + ((ContributeHistoryDao)getTable()).previousContribute.name,
                ColumnType.INTEGER, "0");
        sumAsync(column2, where, new StringCallback() {
            @Override
            public void onResult(String result) {
                secondValue = Integer.parseInt(result);
                if (firstValue != Integer.MIN_VALUE) {
                    if (callback != null) {
                        callback.onPair(firstValue, secondValue);
                    }
                }
            }
        });
    }

    public void saveCurrent() {
        UpdateValues values  = new UpdateValues(((ContributeHistoryDao) getTable()).previousContribute, ((ContributeHistoryDao)getTable()).contribute);
        // No where clause and no callback: every row is updated and nothing reports completion.
        submit(DbOperation.update(getTable(), values, null, null));
    }

    public void addPersona(UserProfile localHistory) {
        ArrayList<UserProfile> profiles = new ArrayList<>();
        profiles.add(localHistory);
        // Goes through removeList's asynchronous save, so PERSONA_DATA_CHANGED follows once the
        // row is stored.
        removeList(profiles);
    }
}
