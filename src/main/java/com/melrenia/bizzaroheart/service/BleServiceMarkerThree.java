/*
 * Declares an empty package-private class that holds no fields or methods.
 */
package com.melrenia.bizzaroheart.service;

class BleServiceMarkerThree {}
