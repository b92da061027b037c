/*
 * Lists three template kinds: single, multi and unknown.
 */
package com.galmelin.instamessage.free.promote;

public enum PromoteTemplateType
{
    PromoteMeTemplateType_Single, 
    PromoteMeTemplateType_Multi, 
    PromoteMeTemplateType_Unkown;
}
