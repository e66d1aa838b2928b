package com.misalor.nuts.shared.common

/**
 * Product types by their product number.
 */
enum class Product(val productNo: Int) {
    /**
     * from() looks products up by these numbers, so each must stay unique. If two matched, the
     * first declared would win.
     */
    Refrigerator(101),
    KimchiRefrigerator(102),
    WaterPurifier(103),
    HomeBrew(104),
    WineRefrigerator(105),
    Harvester(106),
    Washer(201),
    Dryer(202),
    Styler(203),
    DishWasher(204),
    Oven(301),
    CookTop(303),
    Hood(304),
    AirConditioner(401),
    AirPurifier(402),
    Dehumidifier(403),
    CeilingFan(405),
    WaterHeater(406),
    MaskCase(408),
    Wellness(409),
    RobotKing(501),
    HandStick(504),
    CloudGateway(603),
    SolnoLiaHub(1001),
    IotHub(3001),
    SensorHub(4001),
    AirSensor(4003),
    DustSensor(4004),
    MotionSensor(4201),
    TempHumidSensor(4202),
    OpenCloseSensor(4203),
    SmartPlug(4301),
    MiniSwitch(4302);

    /**
     * from() scans every value on each call, so the lookup is linear in the number of products.
     */
    companion object {
        /** The product with this number; an unknown number throws IllegalArgumentException. */
        fun from(productNo: Int): Product =
            values().firstOrNull { it.productNo == productNo }
                ?: throw IllegalArgumentException("Unknown product number: $productNo")
    }
}
