/*
 * Modes of the licence gate: the first five are usable, and the six from NeedOnline on are locked.
 */
package com.quatato.xylic

/** 授權模式；locked 的模式暫停查詢餘額（見 LicHook.LOCKED_NOTE）。 */
enum class LicMode(val locked: Boolean) {
    Pending(false), Trial(false), Plan(false), Gift(false), Full(false),
    NeedOnline(true), Expired(true), PlanExpired(true), Suspended(true), Revoked(true), OfflineTooLong(true),
}
