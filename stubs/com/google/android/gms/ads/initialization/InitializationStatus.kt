// Stand-in for Google Mobile Ads (an ad service): what initialization reports.
package com.google.android.gms.ads.initialization

interface InitializationStatus
