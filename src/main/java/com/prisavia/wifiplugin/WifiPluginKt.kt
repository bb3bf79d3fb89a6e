package com.prisavia.wifiplugin

private const val TAG = "WifiPlugin"
private const val REQUEST_CODE = 123
