/*
 * Gson fills the private fields by name, and there are no setters. Missing keys leave the ints at
 * 0 and targetStepsText null, as with the "{}" default that BleService reads.
 */
package com.melrenia.bizzaroheart.bean;

/**
 * The user's profile, stored as JSON under "userInfo".
 */
public class UserInfo {
    private int height;
    private int weight;
    private int age;
    private int gender;
    private String targetStepsText;

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }

    public String getTargetStepsText() {
        return targetStepsText;
    }
}
