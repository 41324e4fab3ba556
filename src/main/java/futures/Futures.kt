package futures

// Types of the abstract members of WallpaperUtils.
class FutureWaiter

class FutureListener

class PendingFuture
