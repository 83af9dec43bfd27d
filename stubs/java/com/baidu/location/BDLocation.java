// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: the address part of a position fix.
package com.baidu.location;

public class BDLocation {

    private final String province;
    private final String city;

    BDLocation(String province, String city) {
        this.province = province;
        this.city = city;
    }

    /** The province name, or null when the fix has no address. */
    public String getProvince() {
        return province;
    }

    /** The city name, or null when the fix has no address. */
    public String getCity() {
        return city;
    }
}
