package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken

class PrivewGUIConfigLoadClosure : TypeToken<Any>()
