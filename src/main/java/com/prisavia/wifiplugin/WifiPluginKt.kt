package com.prisavia.wifiplugin

internal const val TAG = "WifiPlugin"
internal const val REQUEST_CODE = 123
