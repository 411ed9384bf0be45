/*
 * Application subclass that adds no behaviour to the platform default.
 */
package com.caldenex

import android.app.Application

class App : Application()
