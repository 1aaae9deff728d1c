package app.evnevex

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import java.util.Locale
import libv2ray.Libv2ray

class BatonApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Передаём каталог файлов приложения в окружение ядра.
        Libv2ray.initCoreEnv(filesDir.absolutePath, "")
        // Notification channels exist only from API 26. On older releases the channel ids passed
        // to the builders are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "VPN",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Состояние подключения Батон VPN"
                    setShowBadge(false)
                }
            )
            // Канал объявлений аккаунта.
            val ru = Locale.getDefault().language == "ru"
            mgr.createNotificationChannel(
                NotificationChannel(
                    Notices.CHANNEL,
                    if (ru) "Подписка" else "Subscription",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }

    companion object {
        const val CHANNEL = "vpn_status"
    }
}
