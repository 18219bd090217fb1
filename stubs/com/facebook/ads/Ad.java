/* Stand-in for the Facebook Audience Network Ad type (the ad SDK is not rebuilt here). */
package com.facebook.ads;

public interface Ad {
}
