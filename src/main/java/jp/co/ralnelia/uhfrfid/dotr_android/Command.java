/*
 * Identifies each reader operation by a numeric code, grouped by hundreds: 1xx connection and tag
 * operations, 2xx setters, 3xx getters, 4xx barcode scan, 8xx name and heartbeat, and 9xx BLE
 * connect and heartbeat checks. Inside a group, codes rise in steps of one, with gaps where the
 * sequence skips values, such as 209 to 211.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

enum Command
{
    NotSet(-1),
    Connect(101),
    Disconnect(102),
    InventoryTag(103),
    ReadTag(104),
    WriteTag(105),
    SetTagAccessMask(106),
    UploadMemoryTag(107),
    ClearMemoryTag(108),
    LockTagMemory(109),
    Stop(110),

    setBuzzerVolume(201),
    setPowerOffDelay(202),
    setRadioPower(203),
    setRadioChannel(204),
    setDefaultParameter(205),
    setInventoryReportMode(206),
    setSystemTime(207),
    setTxCycle(208),
    setInventParam(212),
    setRadioChannel950(213),
    setLinkProfile(214),
    setTransmissionFormat(215),

    GetFirmwareVersion(301),
    GetBuzzerVolume(302),
    GetPowerOffDelay(303),
    GetRadioPower(304),
    GetMaxRadioPower(305),
    GetRadioChannel(306),
    GetBatteryLevel(307),
    GetTxCycle(308),
    GetInventParam(312),
    GetRadioChannel950(313),
    GetMacAddress(314),
    GetLinkProfile(315),

    ScanCode(400),
    StopScan(401),

    ChangeName(801),
    SendHeartBeat(802),

    BLEConnect(901),

    BLEStartHeartBeat(983),
    CheckHeartBeat(984);

    private final int code;

    private Command(int code) {
        this.code = code;
    }
}
