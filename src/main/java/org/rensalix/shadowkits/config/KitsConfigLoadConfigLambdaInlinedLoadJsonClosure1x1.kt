package org.rensalix.shadowkits.config

import com.google.gson.reflect.TypeToken

class KitsConfigLoadConfigLambdaInlinedLoadJsonClosure1x1 : TypeToken<KitsConfig.KitConfig>()
