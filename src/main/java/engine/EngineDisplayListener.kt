package engine

import display.DisplayListener

// The display listener that hands the metrics on to the engine through its native bridge.
class EngineDisplayListener(val jni: EngineJni) : DisplayListener
