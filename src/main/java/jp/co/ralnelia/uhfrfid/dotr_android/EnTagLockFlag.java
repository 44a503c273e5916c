/*
 * Lock or unlock choices per memory region, passed as varargs to lockTagMemory.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

public enum EnTagLockFlag {
    USERUnlock,
    USERLock,
    TIDUnlock,
    TIDLock,
    EPCUnlock,
    EPCLock,
    AccessPwdUnlock,
    AccessPwdLock,
    KillPwdUnlock,
    KillPwdLock
}
