/*
 * Holds the launcher's interface strings in memory and looks them up by key for the currently
 * chosen language. Every entry is registered once, in the object's initializer, under a (language,
 * key) pair; Russian has the full set, while English only overrides the tray texts. Lookups try
 * the current language first, then Russian, and finally return the key itself, so a lookup never
 * yields null. Extending ResourceBundle lets the same table be passed anywhere a ResourceBundle is
 * expected, with all lookups going through the same fallback chain. A separate helper picks the
 * Russian plural form for an online player count.
 */
package ru.ralnerix.launcher.client.misc

import java.util.Collections
import java.util.Enumeration
import java.util.HashMap
import java.util.ResourceBundle

/**
 * A singleton, so the string table is built lazily on first access to LangManager and shared by
 * every caller afterwards.
 */
@Suppress("SpellCheckingInspection")
object LangManager: ResourceBundle() {
    /**
     * Keyed by (language, key) so the same key can hold one text per language; it is filled only
     * by register during init and only read after that.
     */
    private val map = HashMap<Pair<String, String>, String>()
    /**
     * Starts as "ru", the language with the complete table, so lookups made before any setLocale
     * call find every shipped key directly.
     */
    private var currentLocale = "ru"

    /**
     * Runs once when the object is first touched. Inside each run block the receiver is the
     * language string, so a bare set call registers under that language. Any duplicate pair makes
     * register throw, which fails initialization of the whole object.
     */
    init {
        "ru".run {
            set("title.launcher", "EXBO Launcher")
            set("title.auth", "EXBO Launcher: Aвторизация")
            set("title.auth.totp", "EXBO Launcher: Aвторизация")
            set("title.auth.email", "EXBO Launcher: Aвторизация")
            set("title.auth.bootstrap_outdated", "EXBO Launcher: Aвторизация")
            set("title.auth.compromised", "EXBO Launcher: Aвторизация")
            set("title.auth.mail_confirmation.initial", "EXBO Launcher: Aвторизация")
            set("title.auth.mail_confirmation.entering", "EXBO Launcher: Aвторизация")
            set("title.auth.mail_confirmation.code", "EXBO Launcher: Aвторизация")
            set("title.auth.mail_confirmation.warning", "EXBO Launcher: Aвторизация")

            set("auth.login", "Логин")
            set("auth.password", "Пароль")
            set("auth.password.saved", "*** сохранённый пароль ***")
            set("auth.new_password", "Новый пароль")
            set("auth.password_confirmation", "Подтвердите пароль")
            set("auth.auto_auth", "Входить автоматически")
            set("auth.google_code", "Код подтверждения из приложения")
            set("auth.mail_code", "Код подтверждения по e-mail")
            set("auth.mail", "Новый адрес эл. почты")
            set("auth.mail_confirmation.info", "Нам необходимо подтвердить вашу почту\nПри регистрации вы указали %s\nЭто ваша почта?")
            set("auth.mail_confirmation.warning", "Был запущен процесс смены почты, привязанной к вашему аккаунту. \nПочта будет изменена на %s через %s. Это ваша почта?")
            set("auth.mail_confirmation.remember", "Больше не спрашивать")
            set("auth.mail_confirmation.cancel", "Отмена")
            set("auth.mail_confirmation.reconfirmation.info", "При регистрации вы указали %s\nЭто ваша старая почта?")
            set("auth.mail_confirmation.reconfirmation.yes", "Да")
            set("auth.mail_confirmation.reconfirmation.no", "Нет")



            set("auth.outdated", "Ваша версия лаунчера устарела.\nВам нужно скачать новую с сайта.")
            set("auth.error.empty_login", "Введите логин")
            set("auth.error.empty_password", "Введите пароль")
            set("auth.error.empty_code", "Введите код из приложения")
            set("auth.error.no_internet", "Не удалось подключиться к серверу!")
            set("auth.error.server_error", "Внутренняя ошибка сервера. Повторите попытку.")
            set("auth.error.generic_server_error", "Сервер вернул ошибку %s. Повторите попытку.")
            set("auth.error.too_fast_code_regeneration", "Код можно обновлять не чаще чем раз в 30 секунд!")
            set("auth.error.too_fast_code_regeneration.hint", "Повторите попытку через %s")
            set("auth.error.wrong_code", "Неверный код!")
            set("auth.error.wrong_credentials", "Неверный логин или пароль!")
            set("auth.error.wrong_hwid", "Ошибка подключения нативных библиотек")
            set("auth.error.too_long_email.first", "Длина адреса эл. почты не должна превышать 50 символов.")
            set("auth.error.too_long_email.second", "Мы на такое не способны.")
            set("auth.error.email_exists", "Такая почта уже зарегистрированна")
            set("auth.error.banned", "Повторите попытку через: %s")

            set("main.link.forum", "ФОРУМ")
            set("main.link.profile", "ПРОФИЛЬ")
            set("main.link.support", "ПОДДЕРЖКА")
            set("main.open_logs", "Открыть папку логов")

            set("main.status.ready", "Файлы игры доступны для загрузки: %s")
            set("main.status.update_required", "Требуется обновление")
            set("main.status.checking", "Проверка: найдено %s из %s")
            set("main.status.checking_stopped", "Проверка приостановлена: найдено %s из %s")
            set("main.status.paused", "Приостановлено: осталось %s ")
            set("main.status.updating", "Загрузка: осталось %s @ %s/c")
            set("main.status.updating_eta", "Загрузка: осталось %s @ %s/c (%s)")
            set("main.status.completed", "Файлы игры загружены")
            set("main.status.running", "Игра запущена")
            set("main.status.deletion_prepare", "Удаление: поиск файлов")
            set("main.status.deletion", "Удаление: %s/%s")
            set("main.status.starting", "Запуск...")
            set("main.status.files_reusing_paused", "Копирование имеющихся файлов приостановлено.")
            set("main.status.files_reusing", "Копирование имеющихся файлов. Найдено: %s")
            set("main.status.preparing_paused", "Подготовка файлов игры приостановлена")
            set("main.status.preparing", "Подготовка файлов игры")
            set("main.status.adding_exclusion", "Добавление исключения в Windows Defender")

            set("main.client_button.download", "Загрузить")
            set("main.client_button.update", "Обновить")
            set("main.client_button.pause", "Пауза")
            set("main.client_button.continue", "Продолжить")
            set("main.client_button.play", "Играть")
            set("main.client_button.kill", "Выйти")
            set("main.client_button.deleting", "Удаление")
            set("main.client_button.skip", "Пропустить")

            set("main.modal.delete.title", "Удалить игру")
            set("main.modal.delete.text", "Вы уверены, что хотите удалить файлы игры?")
            set("main.modal.delete.cancel", "Отмена")
            set("main.modal.delete.confirm", "Удалить")

            set("main.modal.logout.title", "Смена пользователя")
            set("main.modal.logout.text", "Вы хотите выйти из аккаунта?")
            set("main.modal.logout.confirm", "Выйти")
            set("main.modal.logout.cancel", "Отмена")

            set("main.modal.update.title", "Обновить EXBO Launcher")
            set("main.modal.update.text", "Обновление готово к установке. Установить?")
            set("main.modal.update.confirm", "Да")
            set("main.modal.update.cancel", "Нет")

            set("main.modal.install.title", "Установка игры")
            set("main.modal.install.text", "Путь установки (требуется: %s, доступно: %s)")
            set("main.modal.install.confirm", "Установить")
            set("main.modal.install.cancel", "Отмена")
            set("main.modal.install.link", "Создать ярлык на рабочем столе")

            set("main.modal.defender.title", "Защитник Windows замедляет загрузку")
            set("main.modal.defender.desc", "Мы можем добавить %s в исключения, чтобы ускорить запись и чтение с диска")
            set("main.modal.defender.confirm", "Добавить")
            set("main.modal.defender.cancel", "Отмена")
            set("main.modal.defender.remember", "Больше не показывать")

            set("main.modal.download_warn.title", "Вы уже запустили загрузку другого клиента")
            set("main.modal.download_warn.desc", "Нельзя загружать больше одного клиента одновременно. Все остальные загрузки будут остановленные. Продолжить?")
            set("main.modal.download_warn.confirm", "Да")
            set("main.modal.download_warn.cancel", "Нет")

            set("main.modal.exception.ok", "Понял")
            set("main.exception.start_failed", "Не удалось запустить игру")
            set("main.exception.start_failed.desc", "При запуске игры возникла ошибка: %s")
            set("main.exception.file_exception", "Не удалось записать один из файлов игры")
            set("main.exception.file_exception.desc", "%s @ %s @ %s")
            set("main.exception.torrent_start", "Произошла ошибка во время попытки начать загрузку")
            set("main.exception.torrent_start.desc", "Убедитесь, что у EXBO Launcher достаточно прав на запись в папку %s")
            set("main.exception.folder_absent", "Не удалось открыть папку с файлами игры")
            set("main.exception.deletion_failed", "Возникла ошибка во время удаления файлов")
            set("main.exception.deletion_failed.desc", "%s")
            set("main.exception.settings_failed_to_save", "Возникла ошибка во время сохранения настроек")
            set("main.exception.settings_failed_to_save.desc", "Проверьте что у EXBO Launcher достаточно прав на запись")
            set("main.exception.bad_exit_code", "Клиент завершил работу с ошибкой")
            set("main.exception.bad_exit_code.desc", "Если у вас возникли проблемы с игрой, возможно вам следует запустить проверку файлов")

            set("main.modal.offline.title", "Нет соединения с сервером")
            set("main.modal.offline.text", "EXBO Launcher переведен в автономный режим до повторного соединения")
            set("main.modal.offline.repeat", "Повторить")

            set("main.settings", "Настройки")
            set("main.server_offline", "Сервер выключен")
            set("main.server_online", "%s онлайн")

            set("main.client.delete", "Удалить игру")
            set("main.client.check_files", "Проверить файлы")
            set("main.client.check_files_total", "Проверить все файлы")
            set("main.client.create_shortcut", "Создать ярлык")
            set("main.client.open_folder", "Открыть папку")
            set("main.client.open_screenshots", "Скриншоты")
            set("main.client.show_log", "Показать последний лог")
            set("main.client.show_crashes", "Показать краш-логи")

            set("main.modal.license.title.1", "Обновление")
            set("main.modal.license.title.2", "пользовательского соглашения")
            set("main.modal.license.license.first", "Согласен с ")      // "Agree with"
            set("main.modal.license.license.second", "лицензионным соглашением")
            set("main.modal.license.confidentiality.first", "Согласен с ")      // "Agree with"
            set("main.modal.license.confidentiality.second", "политикой конфиденциальности")
            set("main.modal.license.confirm", "Принять")   // "Accept"
            set("main.modal.license.cancel", "Отмена")      // "Cancel"

            set("settings.auto_update", "Автоматическое обновление файлов игры")
            set("settings.category.game", "Игра")
            set("settings.category.updates", "Обновление")
            set("settings.category.others", "Прочее")
            set("settings.choose_root", "Выберите корневую директорию")
            set("settings.download_limit", "Ограничение скорости загрузки (в КБ/с, 0: без ограничений)")
            set("settings.exit", "Автоматический выход из EXBO Launcher")
            set("settings.force_recheck", "Принудительная проверка файлов")
            set("settings.ram", "Оперативная память")
            set("settings.title", "Настройки")
            set("settings.upload_limit", "Ограничение скорости отдачи (в КБ/с, 0: без ограничений)")
            set("settings.tray", "Сворачиваться в трей на крестик")
            set("settings.p2p", "Использование peer-to-peer загрузки")
            set("settings.defender", "Предлагать добавлять исключения Windows Defender")
            set("settings.start_on_downloaded", "Запускать игру по окончании загрузки")
            set("settings.run_on_start", "Запускать лаунчер при включении компьютера")

            set("tray.button.open", "Открыть EXBO Launcher")
            set("tray.button.exit", "Выйти из EXBO Launcher")
            set("tray.notification.downloaded.title", "Загрузка завершена")
            set("tray.notification.downloaded.text", "Загрузка файлов игры %s завершена")

            set("misc.untrusted_network", "Не удалось установить безопасное соединение. Возможно ваш провайдер анализирует ваш трафик. Если вы доверяете ему, нажмите ок.")
            set("misc.alert", "Предупреждение")
        }

        "en".run {
            set("tray.button.open", "Open EXBO Launcher")
            set("tray.button.exit", "Exit EXBO Launcher")
            set("tray.notification.downloaded.title", "Downloading completed")
            set("tray.notification.downloaded.text", "%s has been downloaded")
        }
    }

    /**
     * Takes only the key half of each pair, across all languages, so a key defined for both "ru"
     * and "en" appears twice in the enumeration. Language names are dropped.
     */
    override fun getKeys(): Enumeration<String> = Collections.enumeration(map.keys.map { it.second })

    /**
     * Delegates to get, which falls back to the key itself and never returns null. ResourceBundle
     * lookups therefore never reach a parent bundle or raise MissingResourceException; a missing
     * key simply comes back as its own name.
     */
    override fun handleGetObject(key: String): Any? = get(key)

    /**
     * The only writer of map. Each (language, key) pair may be registered just once.
     */
    private fun register(language: String, key: String, value: String) {
        // Guards against the same key being set twice for one language, which would otherwise
        // silently overwrite the earlier text. Because registration happens in init, this aborts
        // object initialization rather than producing a partial table.
        if (map.containsKey(language to key)) error("kek")
        // The pair built here must match the one get builds with %, since both use language first
        // and key second.
        map[language to key] = value
    }

    /**
     * Lets get write language % key as shorthand for building the lookup pair. For example, "en" %
     * "main.settings" equals Pair("en", "main.settings").
     */
    private infix operator fun String.rem(key: String) = this to key

    // The receiver string is the language of the entry
    private fun String.set(key: String, value: String) {
        // Routing through register keeps every entry under the duplicate check.
        register(this, key, value)
    }

    /**
     * Accepts any string without validation. A language with no entries makes every lookup fall
     * through to Russian, and "en" only changes the four tray strings.
     */
    fun setLocale(localeName: String) {
        currentLocale = localeName
    }

    /**
     * Three-step fallback: current language, then Russian, then the key itself. With currentLocale
     * "en", "tray.button.open" gives "Open EXBO Launcher", "main.settings" has no English entry
     * and gives "Настройки", and an unregistered "foo.bar" gives "foo.bar".
     */
    operator fun get(key: String) = map[currentLocale % key] ?: map["ru" % key] ?: key

    /**
     * Builds "<count> <word>" with the Russian noun form chosen by the count's ending. The word is
     * fixed Russian text and does not depend on currentLocale.
     */
    fun formatOnlinePlayers(number: Int): String {
        // Index 0 is the form for 0, 5–20 and most other endings, index 1 follows a final 1, and
        // index 2 follows a final 2, 3 or 4. The branches below return these indexes.
        val lines = arrayOf("игроков", "игрок", "игрока")
        val numberStr = number.toString()
        // The teens are checked first because they take index 0 despite their last digit. For
        // example, 111 % 100 = 11 gives "111 игроков", while 121 % 100 = 21 falls through to the
        // digit checks.
        val suffix = if (number % 100 in 11..14) {
            0
        } else {
            // Works on the decimal text rather than number % 10, so the last character decides. 21
            // gives "21 игрок". For a negative value such as -1, -1 % 100 is -1, outside 11..14,
            // and "-1" ends with "1", giving "-1 игрок".
            if (numberStr.endsWith("1")) {
                1
            } else if (numberStr.endsWith("2") || numberStr.endsWith("3") || numberStr.endsWith("4")) {
                // 2, 3 and 4 share index 2. For example, 22 gives "22 игрока" and 104 gives "104
                // игрока", while 0, 5 and 100 fall to index 0.
                2
            } else {
                0
            }
        }
        // Joins the original digits and the chosen word with a single space.
        return numberStr + " " + lines[suffix]
    }
}
