/*
 * Persists UserProfile objects in a profile table keyed by the mid column. The row covers identity
 * fields, the platform code, user and first name, picture and six free-text profile fields.
 * toContentValues writes every column from the profile, and fromCursor reads each column back into
 * the same field; the sync entries the other tables take from a UserProfile are not part of this
 * row. Because it extends DbTable directly rather than RecordDao, it has no seq_id column and does
 * not add RecordDao's seq_id condition to updates.
 */
package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.model.Platform;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbHelper;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.Column;
import com.eltevia.db.query.ColumnType;
import com.eltevia.db.query.OrderBy;

public class ProfileDao extends DbTable {
    public final Column profileId = new Column(this, "mid", ColumnType.TEXT);
    public final Column userId = new Column(this, "userID", ColumnType.TEXT);
    public final Column socialType = new Column(this, "socialType", ColumnType.INTEGER);
    public final Column userName = new Column(this, "userName", ColumnType.TEXT);
    public final Column fullName = new Column(this, "fullName", ColumnType.TEXT);
    public final Column profilePicture = new Column(this, "profilePicture", ColumnType.TEXT);

    public final Column sign = new Column(this, "sign", ColumnType.TEXT);
    public final Column gender = new Column(this, "gender", ColumnType.TEXT);
    public final Column dob = new Column(this, "dob", ColumnType.TEXT);
    public final Column hobby = new Column(this, "hobby", ColumnType.TEXT);
    public final Column bio = new Column(this, "bio", ColumnType.TEXT);
    public final Column cover = new Column(this, "cover", ColumnType.TEXT);

    public ProfileDao(DbHelper dbHelper, String tableName) {
        super(dbHelper, tableName);

        // mid is marked as the key and as not null, so every stored profile needs a mid.
        profileId.primaryKey();
        profileId.notNull();
    }

    @Override
    public ContentValues toContentValues(Object data) {
        UserProfile profile = (UserProfile) data;
        ContentValues values = new ContentValues();
        values.put(profileId.name, profile.mid);
        values.put(userId.name, profile.uid);
        // The platform is stored as its integer code and decoded with Platform.fromCode on read;
        // the fullName column is filled from firstName.
        values.put(socialType.name, profile.platform.code);
        values.put(userName.name, profile.username);
        values.put(fullName.name, profile.firstName);
        values.put(profilePicture.name, profile.profilePicture);

        values.put(sign.name, profile.sign);
        values.put(gender.name, profile.gender);
        values.put(dob.name, profile.dob);
        values.put(hobby.name, profile.hobby);
        values.put(bio.name, profile.bio);
        values.put(cover.name, profile.cover);

        return values;
    }

    @Override
    public OrderBy getPrimaryKeyOrder() {
        // Returns no order, unlike RecordDao, which orders by seq_id descending with the
        // configured record limit.
        return null;
    }

    @Override
    public Object fromCursor(Cursor cur) {
        UserProfile profile = null;
        // A null cursor or a null row returns null instead of a profile.
        if (cur != null && !isNullRow(cur)) {
            profile = new UserProfile();
            profile.mid = profileId.getString(cur);
            profile.uid = userId.getString(cur);
            profile.platform = Platform.fromCode(socialType.getInt(cur));
            profile.username = userName.getString(cur);
            profile.firstName = fullName.getString(cur);
            profile.profilePicture = profilePicture.getString(cur);

            profile.sign = sign.getString(cur);
            profile.gender = gender.getString(cur);
            profile.dob = dob.getString(cur);
            profile.hobby = hobby.getString(cur);
            profile.bio = bio.getString(cur);
            profile.cover = cover.getString(cur);
        }
        return profile;
    }

}
