package model

import java.util.concurrent.atomic.AtomicBoolean

// A stop flag that a caller may set from another thread while a wallpaper loads.
class StopRequest : AtomicBoolean()
