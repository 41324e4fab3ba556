package display

// Receives the display's metrics; see engine.EngineDisplayListener.
interface DisplayListener
