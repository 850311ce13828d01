package com.google.ads;

/**
 * Stand-in for the old AdMob SDK, which no registry here serves: a request for an ad.
 */
public class AdRequest {
}
