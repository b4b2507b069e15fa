package com.lordadex.honeylocation.mobile.screens;

import com.lordadex.honeylocation.mobile.c.CellPosition;
import com.lordadex.honeylocation.mobile.c.LocationSample;

public final class LocationInfo {
    private long time;
    private LocationSample category;
    private int index;
    private String name;
    private CellPosition location;
    private String address;
    private int count;
    private String phone;

    public final long getTime() {
        return this.time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final LocationSample getCategory() {
        return this.category;
    }

    public final void setCategory(LocationSample category) {
        this.category = category;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final CellPosition getLocation() {
        return this.location;
    }

    public final void setLocation(CellPosition location) {
        this.location = location;
    }

    public final String getAddress() {
        return this.address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }
}
