package com.galmelin.instamessage.free.persona.dao;

/**
 * The signed-in user's relation to another user as the local persona tables know it. UnKnow means
 * no stored record exists yet; Stranger means a record exists with neither a friend nor a contact
 * relation.
 */
public enum UserRelationType {
    UserRelationType_UnKnow,
    UserRelationType_Stranger,
    UserRelationType_Contact,
    UserRelationType_Friend
}
