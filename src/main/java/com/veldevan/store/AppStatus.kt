package com.veldevan.store

/** Install state of an app. */
enum class AppStatus { Unknown, NotInstalled, Installed, Upgradable }
