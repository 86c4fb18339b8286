/*
 * Serves localized interface strings from an in-memory table that is filled once, when the
 * singleton is first accessed, and only read after that. Each entry is stored under a (language,
 * key) pair through one registration step that rejects a second value for the same pair. The
 * initializer registers the Russian table and then the English one through loadEnLocale. Lookups
 * go through the get operator, which tries the selected language, then Russian, then returns the
 * key itself, so callers always receive a string. Extending ResourceBundle lets bundle-based code
 * read the same table through handleGetObject and getKeys.
 */
package bootstrap.launcher.common.client

import java.util.Collections
import java.util.Enumeration
import java.util.HashMap
import java.util.ResourceBundle

/**
 * As a Kotlin object, the single instance is created on first access to LangManager, and its
 * property initializers and init block run once at that moment. Any exception thrown while
 * registering entries happens inside that initialization. On the JVM the first access then fails
 * with ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError instead of
 * retrying. The no-argument ResourceBundle constructor leaves the parent bundle unset, so the only
 * fallback chain is the one written in get.
 */
object LangManager : ResourceBundle() {
    /**
     * Keys pair a language code with a message key, so one message key holds one value per
     * language; ("ru", "main.settings") and ("en", "main.settings") are separate entries. Pair is
     * a data class with structural equality, so a Pair built fresh from equal strings finds the
     * stored entry. No code here removes entries. This declaration must stay above the init block:
     * object properties initialize in source order, and if it were moved below, the first set call
     * would run while the map is still unassigned.
     */
    private val map = HashMap<Pair<String, String>, String>()

    /**
     * Selected language for lookups. It is read from the launcher.lang system property while the
     * object initializes, and defaults to "en" when that property is absent. The property is read
     * only at that point, so changing it later has no effect; within this object, setLocale is the
     * only writer. Any string is kept as given, including one with no registered entries. In that
     * case get falls through to the Russian value for every key that has one.
     */
    private var currentLocale: String = System.getProperty("launcher.lang", "en")

    /**
     * Registers the whole Russian table, then calls loadEnLocale as its last step. Russian also
     * serves as the fallback language in get. A key added only to this block therefore still
     * displays, in Russian, when English is selected. A key added only to the English table is
     * returned as the bare key text when Russian is selected. Values containing %s come back from
     * get exactly as stored; substituting arguments is left to whoever calls get. A key repeated
     * within this block throws from register and aborts the rest of initialization.
     */
    init {
        set("ru", "title.launcher", "EXBO Launcher")
        set("ru", "title.update", "EXBO Launcher: Обновление")
        set("ru", "title.auth", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.totp", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.email", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.bootstrap_outdated", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.compromised", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.mail_confirmation.initial", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.mail_confirmation.entering", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.mail_confirmation.code", "EXBO Launcher: Aвторизация")
        set("ru", "title.auth.mail_confirmation.warning", "EXBO Launcher: Aвторизация")

        set("ru", "auth.checking_for_updates", "Проверка обновлений")
        set("ru", "auth.downloading_update", "Скачивание обновления: ")
        set("ru", "auth.applying_update", "Применение обновления")

        set("ru", "auth.login", "Логин")
        set("ru", "auth.password", "Пароль")
        set("ru", "auth.password.saved", "*** сохранённый пароль ***")
        set("ru", "auth.new_password", "Новый пароль")
        set("ru", "auth.password_confirmation", "Подтвердите пароль")
        set("ru", "auth.auto_auth", "Входить автоматически")
        set("ru", "auth.google_code", "Код подтверждения из приложения")
        set("ru", "auth.mail_code", "Код подтверждения по e-mail")
        set("ru", "auth.mail", "Новый адрес эл. почты")
        set(
            "ru",
            "auth.mail_confirmation.info",
            "Нам необходимо подтвердить вашу почту\nПри регистрации вы указали %s\nЭто ваша почта?"
        )
        set(
            "ru",
            "auth.mail_confirmation.warning",
            "Был запущен процесс смены почты, привязанной к вашему аккаунту. \nПочта будет изменена на %s через %s. Это ваша почта?"
        )
        set("ru", "auth.mail_confirmation.remember", "Больше не спрашивать")
        set("ru", "auth.mail_confirmation.cancel", "Отмена")
        set(
            "ru",
            "auth.mail_confirmation.reconfirmation.info",
            "При регистрации вы указали %s\nЭто ваша старая почта?"
        )
        set("ru", "auth.mail_confirmation.reconfirmation.yes", "Да")
        set("ru", "auth.mail_confirmation.reconfirmation.no", "Нет")
        set("ru", "auth.outdated", "Ваша версия лаунчера устарела.\nВам нужно скачать новую с сайта.")

        set("ru", "auth.error.empty_login", "Введите логин")
        set("ru", "auth.error.empty_password", "Введите пароль")
        set("ru", "auth.error.empty_code", "Введите код из приложения")

        set("ru", "auth.error.no_internet", "Не удалось подключиться к серверу!")
        set("ru", "auth.error.server_error", "Внутрення ошибка сервера. Повторите попытку.")
        set("ru", "auth.error.generic_server_error", "Сервер вернул ошибку %s. Повторите попытку.")
        set("ru", "auth.error.too_fast_code_regeneration", "Код можно обновлять не чаще чем раз в 30 секунд!")
        set("ru", "auth.error.too_fast_code_regeneration.hint", "Повторите попытку через %s")
        set("ru", "auth.error.wrong_code", "Неверный код!")
        set("ru", "auth.error.wrong_email", "Введите корректный адрес эл. почты!")
        set("ru", "auth.error.wrong_credentials", "Неверный логин или пароль!")
        set("ru", "auth.error.wrong_hwid", "Ошибка подключения нативных библиотек")
        set("ru", "auth.error.too_long_email.first", "Длина адреса эл. почты не должна превышать 50 символов.")
        set("ru", "auth.error.too_long_email.second", "Мы на такое не способны.")
        set("ru", "auth.error.email_exists", "Такая почта уже зарегистрированна")
        set("ru", "auth.error.banned", "Повторите попытку через: %s")
        set("ru", "auth.error.pass_not_match", "Пароли не совпадают")
        set(
            "ru",
            "auth.password.compromized",
            "Ваш пароль был обнаружен в базе скомпрометированых\nпаролей. Вам нужно сменить его на новый."
        )

        set("ru", "main.link.forum", "ФОРУМ")
        set("ru", "main.link.profile", "ПРОФИЛЬ")
        set("ru", "main.link.support", "ПОДДЕРЖКА")
        set("ru", "main.open_logs", "Открыть папку логов")

        set("ru", "main.status.ready", "Файлы игры доступны для загрузки: %s")
        set("ru", "main.status.update_required", "Требуется обновление")
        set("ru", "main.status.checking", "Проверка: найдено %s из %s")
        set("ru", "main.status.checking_stopped", "Проверка приостановлена: найдено %s из %s")
        set("ru", "main.status.paused", "Приостановлено: осталось %s ")
        set("ru", "main.status.updating", "Загрузка: осталось %s @ %s/c")
        set("ru", "main.status.updating_eta", "Загрузка: осталось %s @ %s/c (%s)")
        set("ru", "main.status.completed", "Файлы игры загружены")
        set("ru", "main.status.running", "Игра запущена")
        set("ru", "main.status.deletion_prepare", "Удаление: поиск файлов")
        set("ru", "main.status.deletion", "Удаление: %s/%s")
        set("ru", "main.status.starting", "Запуск...")
        set("ru", "main.status.files_reusing_paused", "Копирование имеющихся файлов приостановлено.")
        set("ru", "main.status.files_reusing", "Копирование имеющихся файлов. Найдено: %s")
        set("ru", "main.status.preparing_paused", "Подготовка файлов игры приостановлена")
        set("ru", "main.status.preparing", "Подготовка файлов игры")
        set("ru", "main.status.adding_exclusion", "Добавление исключения в Windows Defender")

        set("ru", "main.client_button.download", "Загрузить")
        set("ru", "main.client_button.update", "Обновить")
        set("ru", "main.client_button.pause", "Пауза")
        set("ru", "main.client_button.continue", "Продолжить")
        set("ru", "main.client_button.play", "Играть")
        set("ru", "main.client_button.kill", "Выйти")
        set("ru", "main.client_button.deleting", "Удаление")
        set("ru", "main.client_button.skip", "Пропустить")

        set("ru", "main.modal.delete.title", "Удалить игру")
        set("ru", "main.modal.delete.text", "Вы уверены, что хотите удалить файлы игры?")
        set("ru", "main.modal.delete.cancel", "Отмена")
        set("ru", "main.modal.delete.confirm", "Удалить")

        set("ru", "main.modal.logout.title", "Смена пользователя")
        set("ru", "main.modal.logout.text", "Вы хотите выйти из аккаунта?")
        set("ru", "main.modal.logout.confirm", "Выйти")
        set("ru", "main.modal.logout.cancel", "Отмена")

        set("ru", "main.modal.update.title", "Обновить EXBO Launcher")
        set("ru", "main.modal.update.text", "Обновление готово к установке. Установить?")
        set("ru", "main.modal.update.confirm", "Да")
        set("ru", "main.modal.update.cancel", "Нет")

        set("ru", "main.modal.install.title", "Установка игры")
        set("ru", "main.modal.install.text", "Путь установки (требуется: %s, доступно: %s)")
        set("ru", "main.modal.install.confirm", "Установить")
        set("ru", "main.modal.install.cancel", "Отмена")
        set("ru", "main.modal.install.link", "Создать ярлык на рабочем столе")

        set("ru", "main.modal.defender.title", "Защитник Windows замедляет загрузку")
        set("ru", "main.modal.defender.desc", "Мы можем добавить %s в исключения, чтобы ускорить запись и чтение с диска")
        set("ru", "main.modal.defender.confirm", "Добавить")
        set("ru", "main.modal.defender.cancel", "Отмена")
        set("ru", "main.modal.defender.remember", "Больше не показывать")

        set("ru", "main.modal.download_warn.title", "Вы уже запустили загрузку другого клиента")
        set(
            "ru",
            "main.modal.download_warn.desc",
            "Нельзя загружать больше одного клиента одновременно. Все остальные загрузки будут остановленные. Продолжить?"
        )
        set("ru", "main.modal.download_warn.confirm", "Да")
        set("ru", "main.modal.download_warn.cancel", "Нет")

        set("ru", "main.modal.exception.ok", "Понял")
        set("ru", "main.exception.start_failed", "Не удалось запустить игру")
        set("ru", "main.exception.start_failed.desc", "При запуске игры возникла ошибка: %s")
        set("ru", "main.exception.file_exception", "Не удалось записать один из файлов игры")
        set("ru", "main.exception.file_exception.desc", "%s @ %s @ %s")
        set("ru", "main.exception.torrent_start", "Произошла ошибка во время попытки начать загрузку")
        set(
            "ru",
            "main.exception.torrent_start.desc",
            "Убедитесь, что у EXBO Launcher достаточно прав на запись в папку %s"
        )
        set("ru", "main.exception.folder_absent", "Не удалось открыть папку с файлами игры")
        set("ru", "main.exception.deletion_failed", "Возникла ошибка во время удаления файлов")
        set("ru", "main.exception.deletion_failed.desc", "%s")
        set("ru", "main.exception.settings_failed_to_save", "Возникла ошибка во время сохранения настроек")
        set(
            "ru",
            "main.exception.settings_failed_to_save.desc",
            "Проверьте что у EXBO Launcher достаточно прав на запись"
        )
        set("ru", "main.exception.bad_exit_code", "Клиент завершил работу с ошибкой")
        set(
            "ru",
            "main.exception.bad_exit_code.desc",
            "Если у вас возникли проблемы с игрой, возможно вам следует запустить проверку файлов"
        )
        set("ru", "main.modal.offline.title", "Нет соединения с сервером")
        set("ru", "main.modal.offline.text", "EXBO Launcher переведен в автономный режим до повторного соединения")
        set("ru", "main.modal.offline.repeat", "Повторить")

        set("ru", "main.settings", "Настройки")
        set("ru", "main.server_offline", "Сервер выключен")
        set("ru", "main.server_online", "%s онлайн")
        set("ru", "main.client.delete", "Удалить игру")
        set("ru", "main.client.check_files", "Проверить файлы")
        set("ru", "main.client.check_files_total", "Проверить все файлы")
        set("ru", "main.client.create_shortcut", "Создать ярлык")
        set("ru", "main.client.open_folder", "Открыть папку")
        set("ru", "main.client.open_screenshots", "Скриншоты")
        set("ru", "main.client.show_log", "Показать последний лог")
        set("ru", "main.client.show_crashes", "Показать краш-логи")

        set("ru", "main.modal.license.title.1", "Обновление")
        set("ru", "main.modal.license.title.2", "пользовательского соглашения")
        set("ru", "main.modal.license.license.first", "Согласен с ")
        set("ru", "main.modal.license.license.second", "лицензионным соглашением")
        set("ru", "main.modal.license.confidentiality.first", "Согласен с ")
        set("ru", "main.modal.license.confidentiality.second", "политикой конфиденциальности")
        set("ru", "main.modal.license.confirm", "Принять")
        set("ru", "main.modal.license.cancel", "Отмена")

        set(
            "ru",
            "main.launcher.already_runnung",
            "EXBO Launcher уже запущен!\nОстановите его через диспетчер задач, если он не отвечает."
        )
        set(
            "ru",
            "main.launcher.not_responding",
            "EXBO Launcher не отвечает!\nОстановите ExboLauncher.exe через диспетчер задач или перезагрузите компьютер."
        )

        set("ru", "settings.auto_update", "Автоматическое обновление файлов игры")
        set("ru", "settings.category.game", "Игра")
        set("ru", "settings.category.updates", "Обновление")
        set("ru", "settings.category.others", "Прочее")
        set("ru", "settings.choose_root", "Выберите корневую директорию")
        set("ru", "settings.download_limit", "Ограничение скорости загрузки (в КБ/с, 0: без ограничений)")
        set("ru", "settings.exit", "Автоматический выход из EXBO Launcher")
        set("ru", "settings.force_recheck", "Принудительная проверка файлов")
        set("ru", "settings.ram", "Оперативная память")
        set("ru", "settings.title", "Настройки")
        set("ru", "settings.upload_limit", "Ограничение скорости отдачи (в КБ/с, 0: без ограничений)")

        set("ru", "settings.tray", "Сворачиваться в трей на крестик")
        set("ru", "settings.p2p", "Использование peer-to-peer загрузки")
        set("ru", "settings.defender", "Предлагать добавлять исключения Windows Defender")
        set("ru", "settings.start_on_downloaded", "Запускать игру по окончании загрузки")
        set("ru", "settings.run_on_start", "Запускать лаунчер при включении компьютера")
        set("ru", "settings.p2p.always", "Всегда")
        set("ru", "settings.p2p.not_mobile", "Кроме мобильных сетей")
        set("ru", "settings.p2p.never", "Никогда")

        set("ru", "settings.exit.game_start", "При старте игры")
        set("ru", "settings.exit.game_exit", "При завершении игры")
        set("ru", "settings.exit.never", "Никогда")

        set("ru", "tray.button.open", "Open EXBO Launcher")
        set("ru", "tray.button.exit", "Exit EXBO Launcher")
        set("ru", "tray.notification.downloaded.title", "Загрузка завершена")
        set("ru", "tray.notification.downloaded.text", "Загрузка файлов игры %s завершена")

        set(
            "ru",
            "misc.untrusted_network",
            "Не удалось установить безопасное соединение. Возможно ваш провайдер анализирует ваш трафик. Если вы доверяете ему, нажмите ок."
        )
        set("ru", "misc.alert", "Предупреждение")

        set("ru", "bootstrap.update.error", "Произошла ошибка во время обновления")
        set("ru", "bootstrap.start.error", "Ошибка запуска EXBO Launcher! Попробуйте переустановить.")
        set("ru", "bootstrap.install.error", "Не получилось установить EXBO Launcher.\n Свяжитесь с администрацией")
        set(
            "ru",
            "bootstrap.launcher.already_running",
            "EXBO Launcher уже запущен!\nОстановите его через диспетчер задач, если он не отвечает."
        )
        set(
            "ru",
            "bootstrap.launcher.not_responding",
            "EXBO Launcher не отвечает!\nОстановите ExboLauncher.exe через диспетчер задач или перезагрузите компьютер."
        )

        set(
            "ru",
            "installer.launcher.already_running",
            "EXBO Launcher уже запущен. Закройте его перед повторной установкой."
        )
        set("ru", "installer.launcher.error", "Не получилось установить EXBO Launcher.\nСвяжитесь с администрацией")

        set("ru", "installer.dir.core.choose", "Выберите корневую директорию")
        set("ru", "installer.dir.core.error", "Невозможно установить EXBO Launcher в эту папку")
        set("ru", "installer.dir.launcher.choose", "Выберите путь установки EXBO Launcher.")
        set(
            "ru",
            "installer.dir.launcher.error",
            "В эту папку уже установлен EXBO Launcher! Нажмите далее, если хотите переустановить."
        )

        set("ru", "installer.step.download", "Загрузка файлов")
        set("ru", "installer.step.download.remaining", "Загрузка файлов. Осталось: ")
        set("ru", "installer.step.moving_files", "Перенос скачанных клиентов")
        set("ru", "installer.step.registry", "Установка флагов реестра")
        set("ru", "installer.step.copy_jvm", "Копирование файлов JVM")
        set(
            "ru",
            "installer.step.copy_jvm.error",
            "Не получилось скопировать файлы JVM. Попробуйте отключить антивирус или освободить место на диске."
        )
        set("ru", "installer.step.copy_files", "Копирование файлов")
        set(
            "ru",
            "installer.step.copy_files.error",
            "Не удалось скопировать один из файлов лаунчера. Попробуйте отключить антивирус или освободить место на диске."
        )
        set("ru", "installer.step.link", "Создание ярлыков")
        set("ru", "installer.step.starting", "Запуск...")

        set("ru", "defender.error", "Не удалось добавить в исключения")
        set("ru", "defender.error.1", "Не удалось добавить в исключения")
        set("ru", "defender.error.2", "Процесс вернул")

        set("ru", "launcher.dir.change.title", "Выберите папку установки игры")
        set("ru", "launcher.dir.change.error", "Невозможно установить игру в эту папку")

        set("ru", "pluralization.days.1", "день")
        set("ru", "pluralization.days.2", "дня")
        set("ru", "pluralization.days.3", "дней")
        set("ru", "pluralization.memory.byte", "Б")
        set("ru", "pluralization.memory.kbyte", "КБ")
        set("ru", "pluralization.memory.mbyte", "МБ")
        set("ru", "pluralization.memory.gbyte", "ГБ")
        set("ru", "pluralization.time.seconds", "c.")
        set("ru", "pluralization.time.minutes", "м.")
        set("ru", "pluralization.time.hours", "ч.")
        set("ru", "pluralization.player.1", "игрок")
        set("ru", "pluralization.player.2", "игрока")
        set("ru", "pluralization.player.3", "игроков")

        set("ru", "uninstaller.step.files", "Удаление клиентов")
        set("ru", "uninstaller.step.registry", "Удаление флагов реестра")

        set("ru", "jfx.installer.stage1.text", "Вас приветствует мастер-установщик эксбы. Чтобы выйти, нажмите на крестик.")
        set("ru", "jfx.installer.stage2.text", "Выберите путь установки EXBO Launcher.")
        set("ru", "jfx.installer.desktopShortcut", "Создать ярлык на рабочем столе")
        set("ru", "jfx.installer.startUpShortcut", "Создать ярлык в меню Пуск")
        set("ru", "jfx.installer.stage3.text", "Установка EXBO Launcher...")
        set("ru", "jfx.installer.next", "Далее")

        set("ru", "jfx.uninstaller.text", "Вас приветствует мастер-удалятор эксбы. Чтобы выйти, нажмите на крестик.")
        set("ru", "jfx.uninstaller.text2", "Удаление EXBO Launcher...")

        set("ru", "jfx.launcher.general.retry", "Повторить")
        set("ru", "jfx.launcher.general.cancel", "Отменить")
        set("ru", "jfx.launcher.general.change", "Изменить")
        set("ru", "jfx.launcher.general.exit", "Выйти")
        set("ru", "jfx.launcher.general.confirm", "Подтвердить")
        set("ru", "jfx.launcher.general.next", "Далее")
        set("ru", "jfx.launcher.general.done", "Завершить")

        set("ru", "jfx.launcher.mail_confirm.sended", "На вашу эл.почту был выслан код подтверждения")
        set("ru", "jfx.launcher.mail_confirm.enter_mail", "Введите новую почту")
        set(
            "ru",
            "jfx.launcher.mail_confirm.initial",
            "Нам необходимо подтвердить вашу почту&#10;При регистрации вы указали %s&#10;Это ваша почта?",
        )
        set(
            "ru",
            "jfx.launcher.mail_change.text",
            "Был запущен процесс смены почты, привязанной к вашему аккаунту на %s&#10;Это ваша почта?"
        )
        set("ru", "jfx.launcher.main.news", "Новости")
        set("ru", "jfx.bootstrap.auth.download", "Скачать")

        // The English entries go into the same map as the Russian ones, but their pairs never
        // collide because the language part differs. So the order of the two blocks does not
        // change any lookup result. This is the one call to loadEnLocale in the shown code. Any
        // further call would fail on its first entry, because that pair is already registered.
        loadEnLocale()
    }

    /**
     * Returns message keys with the language part stripped. They come from a list copied at call
     * time, so registrations made later are not reflected in an enumeration already handed out. A
     * key registered in both Russian and English appears twice, once per language. The order
     * follows HashMap iteration, not registration order. The enumeration is not filtered by
     * currentLocale, so it lists keys from every language in the map.
     */
    override fun getKeys(): Enumeration<String> = Collections.enumeration(map.keys.map { it.second })
    /**
     * ResourceBundle.getObject and getString call this only after rejecting a null key with
     * NullPointerException. get never returns null, so a key missing from every language comes
     * back as its own text. It does not produce the MissingResourceException that a null result
     * would lead to. The language used is currentLocale, because nothing in this object reads a
     * java.util.Locale.
     */
    override fun handleGetObject(key: String): Any = get(key)

    /**
     * Single write path into the map; every set call in both tables ends here. The check-then-put
     * lets each (language, key) pair be written once. Registering ("en", "auth.login") a second
     * time throws IllegalStateException before the map is touched, so the first value stays in
     * place. The same message key under two languages is not a duplicate, since the pairs differ.
     */
    private fun register(language: String, key: String, value: String) {
        if (map.containsKey(Pair(language, key))) {
            // Thrown for a repeated pair. The message names neither the language nor the key, so
            // finding the duplicate means searching the two tables for a pair registered twice.
            throw IllegalStateException("kek")
        }
        // Reached only after the containsKey check has failed, so this put always inserts a new
        // entry and never replaces an existing value.
        map[Pair(language, key)] = value
    }

    /**
     * Operator form used by both tables. With three parameters it also permits the indexed form
     * this[language, key] = value inside the object. Being private, it keeps registration inside
     * LangManager. Outside code can add entries only by calling the public loadEnLocale, which
     * writes its fixed English list.
     */
    private operator fun set(language: String, key: String, value: String) = register(language, key, value)

    /**
     * Switches the language for every later lookup, including those made through the
     * ResourceBundle methods. Strings fetched earlier are not refreshed; the change applies from
     * the next get call. No check is made that the code has entries. An unregistered code such as
     * "de" makes every lookup fall back to Russian and then to the key.
     */
    fun setLocale(localeName: String) {
        currentLocale = localeName
    }
    /**
     * Returns the code exactly as stored by setLocale or read at startup. Because that code may
     * have no entries, it reports the selected language, not necessarily the language the returned
     * strings come from.
     */
    fun getCurrentLocale() : String {
        return currentLocale
    }

    /**
     * Three-step fallback. With currentLocale "en", the key "main.settings" hits ("en",
     * "main.settings") and returns "Settings". With currentLocale "de", the first lookup misses
     * and the second hits ("ru", "main.settings"), returning the Russian value. For an
     * unregistered key such as "foo.bar", both lookups miss and "foo.bar" itself is returned. A
     * mistyped key therefore shows up as key text on screen, not as an exception. When
     * currentLocale is "ru", the second lookup repeats the first.
     */
    operator fun get(key: String): String {
        return map[Pair(currentLocale, key)]
            ?: map[Pair("ru", key)]
            ?: key
    }

    /**
     * Registers the English table; it is called from the init block. Every pair it writes is
     * already present after that call. A second call would throw IllegalStateException on its
     * first entry, ("en", "title.launcher"), and add nothing. Some English plural forms coincide:
     * pluralization.player.2 and pluralization.player.3 are both "players", as are the .2 and .3
     * day forms. So the three-way plural choice made elsewhere reduces to singular versus plural
     * in English.
     */
    fun loadEnLocale() {
        set("en", "title.launcher", "EXBO Launcher")
        set("en", "title.update", "EXBO Launcher: Update")
        set("en", "title.auth", "EXBO Launcher: Authorization")
        set("en", "title.auth.totp", "EXBO Launcher: Authorization")
        set("en", "title.auth.email", "EXBO Launcher: Authorization")
        set("en", "title.auth.bootstrap_outdated", "EXBO Launcher: Authorization")
        set("en", "title.auth.compromised", "EXBO Launcher: Authorization")
        set("en", "title.auth.mail_confirmation.initial", "EXBO Launcher: Authorization")
        set("en", "title.auth.mail_confirmation.entering", "EXBO Launcher: Authorization")
        set("en", "title.auth.mail_confirmation.code", "EXBO Launcher: Authorization")
        set("en", "title.auth.mail_confirmation.warning", "EXBO Launcher: Authorization")

        set("en", "auth.checking_for_updates", "Checking for updates")
        set("en", "auth.downloading_update", "Downloading update: ")
        set("en", "auth.applying_update", "Applying update")

        set("en", "auth.login", "Login")
        set("en", "auth.password", "Password")
        set("en", "auth.password.saved", "*** saved password ***")
        set("en", "auth.new_password", "New password")
        set("en", "auth.password_confirmation", "Confirm password")
        set("en", "auth.auto_auth", "Log in automatically")
        set("en", "auth.google_code", "One-time code")
        set("en", "auth.mail_code", "Email confirmation code")
        set("en", "auth.mail", "New email address")
        set(
            "en",
            "auth.mail_confirmation.info",
            "We need to verify your email\nYou entered %s when registering\nIs this your email?"
        )
        set(
            "en",
            "auth.mail_confirmation.warning",
            "Process of email changing associated with your account has been started.\nEmail will be changed to %s in %s. Is this your email?"
        )
        set("en", "auth.mail_confirmation.remember", "Don't ask again")
        set("en", "auth.mail_confirmation.cancel", "Cancel")
        set(
            "en",
            "auth.mail_confirmation.reconfirmation.info",
            "You entered %s email when registering\nIs this your old email?"
        )
        set("en", "auth.mail_confirmation.reconfirmation.yes", "Yes")
        set("en", "auth.mail_confirmation.reconfirmation.no", "No")
        set("en", "auth.outdated", "Launcher version is outdated.\nYou need to download a new one from the site.")

        set("en", "auth.error.empty_login", "Enter login")
        set("en", "auth.error.empty_password", "Enter password")
        set("en", "auth.error.empty_code", "Enter one-time code")

        set("en", "auth.error.no_internet", "Failed to connect to the server")
        set("en", "auth.error.server_error", "Internal Server Error. Try again later.")
        set("en", "auth.error.generic_server_error", "Server returned error %s. Try again.")
        set("en", "auth.error.too_fast_code_regeneration", "Code can be updated no more than once per 30 seconds!")
        set("en", "auth.error.too_fast_code_regeneration.hint", "Please try again in %s")
        set("en", "auth.error.wrong_code", "Incorrect code!")
        set("en", "auth.error.wrong_email", "Please enter a valid email address!")
        set("en", "auth.error.wrong_credentials", "Wrong login or password!")
        set("en", "auth.error.wrong_hwid", "Error connecting native libraries")
        set("en", "auth.error.too_long_email.first", "Email address length must not exceed 50 characters")
        set("en", "auth.error.too_long_email.second", "We can't deal with it.")
        set("en", "auth.error.email_exists", "This email is already taken.")
        set("en", "auth.error.banned", "Please try again in %s")
        set("en", "auth.error.pass_not_match", "Passwords do not match")
        set(
            "en",
            "auth.password.compromized",
            "Your password was found in the compromised password database.\nYou have to change it to a new one."
        )

        set("en", "main.link.forum", "REDDIT")
        set("en", "main.link.profile", "PROFILE")
        set("en", "main.link.support", "SUPPORT")
        set("en", "main.open_logs", "Open log folder")

        set("en", "main.status.ready", "Game files available for download: %s")
        set("en", "main.status.update_required", "Update required")
        set("en", "main.status.checking", "Verification: Found %s of %s")
        set("en", "main.status.checking_stopped", "Verification paused: found %s of %s")
        set("en", "main.status.paused", "Paused: %s left")
        set("en", "main.status.updating", "Downloading: %s left | Speed: %s/s")
        set("en", "main.status.updating_eta", "Downloading: %s left | Speed: %s/s (%s)")
        set("en", "main.status.completed", "Game files downloaded")
        set("en", "main.status.running", "Game launched")
        set("en", "main.status.deletion_prepare", "Deletion: search for files")
        set("en", "main.status.deletion", "Deletion: %s/%s")
        set("en", "main.status.starting", "Starting...")
        set("en", "main.status.files_reusing_paused", "Copying existing files has been paused.")
        set("en", "main.status.files_reusing", "Copying existing files. Founded: %s")
        set("en", "main.status.preparing_paused", "Preparing game files has been paused")
        set("en", "main.status.preparing", "Preparing game files")
        set("en", "main.status.adding_exclusion", "Adding an exception to Windows Defender")

        set("en", "main.client_button.download", "Download")
        set("en", "main.client_button.update", "Update")
        set("en", "main.client_button.pause", "Pause")
        set("en", "main.client_button.continue", "Continue")
        set("en", "main.client_button.play", "Play")
        set("en", "main.client_button.kill", "Exit")
        set("en", "main.client_button.deleting", "Delete")
        set("en", "main.client_button.skip", "Skip")

        set("en", "main.modal.delete.title", "Uninstall")
        set("en", "main.modal.delete.text", "Are you sure you want to delete game files?")
        set("en", "main.modal.delete.cancel", "Cancel")
        set("en", "main.modal.delete.confirm", "Delete")

        set("en", "main.modal.logout.title", "User change")
        set("en", "main.modal.logout.text", "Do you want to log out of your account?")
        set("en", "main.modal.logout.confirm", "Log out")
        set("en", "main.modal.logout.cancel", "Cancel")

        set("en", "main.modal.update.title", "Update EXBO Launcher")
        set("en", "main.modal.update.text", "The update is ready to be installed. Install?")
        set("en", "main.modal.update.confirm", "Yes")
        set("en", "main.modal.update.cancel", "No")

        set("en", "main.modal.install.title", "Installing the game")
        set("en", "main.modal.install.text", "Installation path (required: %s, available: %s)")
        set("en", "main.modal.install.confirm", "Install")
        set("en", "main.modal.install.cancel", "Cancel")
        set("en", "main.modal.install.link", "Create desktop shortcut")

        set("en", "main.modal.defender.title", "Windows Defender slows downloading speed")
        set("en", "main.modal.defender.desc", "We can add %s to exceptions to increase the download speed and disk reading speed")
        set("en", "main.modal.defender.confirm", "Add")
        set("en", "main.modal.defender.cancel", "Cancel")
        set("en", "main.modal.defender.remember", "Never show again")

        set("en", "main.modal.download_warn.title", "You have already started downloading another client")
        set(
            "en",
            "main.modal.download_warn.desc",
            "You cannot download more than one client at the same time. All other downloads will be stopped. Proceed?"
        )
        set("en", "main.modal.download_warn.confirm", "Yes")
        set("en", "main.modal.download_warn.cancel", "No")

        set("en", "main.modal.exception.ok", "OK")
        set("en", "main.exception.start_failed", "Failed to start the game")
        set("en", "main.exception.start_failed.desc", "An error occurred while starting the game: %s")
        set("en", "main.exception.file_exception", "Failed to write one of the game files")
        set("en", "main.exception.file_exception.desc", "%s @ %s @ %s")
        set(
            "en",
            "main.exception.torrent_start",
            "An error occurred while trying to start the download"
        )
        set(
            "en",
            "main.exception.torrent_start.desc",
            "Make sure that EXBO Launcher has enough permissions to write to in the folder %s"
        )
        set("en", "main.exception.folder_absent", "Failed to open game folder")
        set("en", "main.exception.deletion_failed", "An error occurred while deleting files")
        set("en", "main.exception.deletion_failed.desc", "%s")
        set("en", "main.exception.settings_failed_to_save", "An error occurred while saving the settings")
        set("en", "main.exception.settings_failed_to_save.desc", "Check that EXBO Launcher has sufficient permissions")
        set("en", "main.exception.bad_exit_code", "Game exited with an error")
        set(
            "en",
            "main.exception.bad_exit_code.desc",
            "If you are having problems with the game, you may need to verify game files"
        )
        set("en", "main.modal.offline.title", "No server connection")
        set("en", "main.modal.offline.text", "EXBO Launcher is taken offline until reconnect")
        set("en", "main.modal.offline.repeat", "Try again")

        set("en", "main.settings", "Settings")
        set("en", "main.server_offline", "Server offline")
        set("en", "main.server_online", "%s online")
        set("en", "main.client.delete", "Delete game")
        set("en", "main.client.check_files", "Verify game files")
        set("en", "main.client.check_files_total", "Verify all files")
        set("en", "main.client.create_shortcut", "Create desktop shortcut")
        set("en", "main.client.open_folder", "Open folder")
        set("en", "main.client.open_screenshots", "Screenshots")
        set("en", "main.client.show_log", "Show latest log")
        set("en", "main.client.show_crashes", "Show crash logs")

        set("en", "main.modal.license.title.1", "User agreement")
        set("en", "main.modal.license.title.2", "update")
        set("en", "main.modal.license.license.first", "Agree with ")
        set("en", "main.modal.license.license.second", "license agreement")
        set("en", "main.modal.license.confidentiality.first", "Agree with ")
        set("en", "main.modal.license.confidentiality.second", "privacy policy")
        set("en", "main.modal.license.confirm", "Accept")
        set("en", "main.modal.license.cancel", "Cancel")

        set(
            "en",
            "main.launcher.already_runnung",
            "EXBO Launcher is already launched!\nStop it via task manager if it's not responding."
        )
        set(
            "en",
            "main.launcher.not_responding",
            "EXBO Launcher not responding!\nStop ExboLauncher.exe via Task Manager or restart your computer."
        )

        set("en", "settings.auto_update", "Download automatically updated game files")
        set("en", "settings.category.game", "Game")
        set("en", "settings.category.updates", "Downloading")
        set("en", "settings.category.others", "Other")
        set("en", "settings.choose_root", "Select root directory")
        set("en", "settings.download_limit", "Download speed limit (KB/s, 0: unlimited)")
        set("en", "settings.exit", "Automatically close EXBO launcher")
        set("en", "settings.force_recheck", "Force file verification")
        set("en", "settings.ram", "RAM")
        set("en", "settings.title", "Settings")
        set("en", "settings.upload_limit", "Upload speed limit (KB/s, 0: unlimited)")

        set("en", "settings.tray", "Minimize to tray when the launcher is closed")
        set("en", "settings.p2p", "Use peer-to-peer downloading")
        set("en", "settings.defender", "Hint for adding the game to Windows Defender exceptions")
        set("en", "settings.start_on_downloaded", "Launch the game when downloading is completed")
        set("en", "settings.run_on_start", "Run launcher on Windows startup")
        set("en", "settings.p2p.always", "Always")
        set("en", "settings.p2p.not_mobile", "Except mobile networks")
        set("en", "settings.p2p.never", "Never")

        set("en", "settings.exit.game_start", "When starting the game")
        set("en", "settings.exit.game_exit", "When closing the game")
        set("en", "settings.exit.never", "Never")

        set("en", "tray.button.open", "Open EXBO Launcher")
        set("en", "tray.button.exit", "Exit EXBO Launcher")
        set("en", "tray.notification.downloaded.title", "Download is complete")
        set("en", "tray.notification.downloaded.text", "Download of %s files completed")

        set(
            "en", "misc.untrusted_network",
            "Failed to establish a secure connection. If this connection is trusted, press Yes."
        )
        set("en", "misc.alert", "Warning")

        set("en", "bootstrap.update.error", "An error occurred during the update")
        set("en", "bootstrap.start.error", "EXBO Launcher startup error! Try to reinstall.")
        set("en", "bootstrap.install.error", "Unable to install EXBO Launcher.\n Contact the support")
        set(
            "en",
            "bootstrap.launcher.already_running",
            "EXBO Launcher is already running!\nStop it via Task Manager if it's not responding."
        )
        set(
            "en",
            "bootstrap.launcher.not_responding",
            "EXBO Launcher not responding!\nStop ExboLauncher.exe via Task Manager or restart your computer."
        )

        set(
            "en",
            "installer.launcher.already_running",
            "EXBO Launcher is already launched. Close it before reinstalling."
        )
        set("en", "installer.launcher.error", "Unable to install EXBO Launcher.\nContact the support.")

        set("en", "installer.dir.core.choose", "Select root directory")
        set("en", "installer.dir.core.error", "Unable to install EXBO Launcher in this folder")
        set("en", "installer.dir.launcher.choose", "Choose EXBO Launcher installation path.")
        set(
            "en",
            "installer.dir.launcher.error",
            "EXBO Launcher is already installed in this folder! Click next if you want to reinstall."
        )

        set("en", "installer.step.download", "Downloading files")
        set("en", "installer.step.download.remaining", "Downloading files. Left: ")
        set("en", "installer.step.moving_files", "Transferring downloaded clients")
        set("en", "installer.step.registry", "Setting registry flags")
        set("en", "installer.step.copy_jvm", "Copying JVM files")
        set(
            "en",
            "installer.step.copy_jvm.error",
            "Failed to copy JVM files. Try disabling your antivirus or free up disk space."
        )
        set("en", "installer.step.copy_files", "Copying files")
        set(
            "en",
            "installer.step.copy_files.error",
            "Failed to copy one of the launcher files. Try disabling your antivirus or free up disk space."
        )
        set("en", "installer.step.link", "Creating desktop shortcuts")
        set("en", "installer.step.starting", "Starting...")

        set("en", "defender.error", "Failed to add to exclusions")
        set("en", "defender.error.1", "Failed to add to exclusions")
        set("en", "defender.error.2", "Process returned")

        set("en", "launcher.dir.change.title", "Select the game installation folder")
        set("en", "launcher.dir.change.error", "Unable to install game in this folder")

        set("en", "pluralization.days.1", "day")
        set("en", "pluralization.days.2", "days")
        set("en", "pluralization.days.3", "days")
        set("en", "pluralization.memory.byte", "B")
        set("en", "pluralization.memory.kbyte", "KB")
        set("en", "pluralization.memory.mbyte", "MB")
        set("en", "pluralization.memory.gbyte", "GB")
        set("en", "pluralization.time.seconds", "s.")
        set("en", "pluralization.time.minutes", "m.")
        set("en", "pluralization.time.hours", "h.")
        set("en", "pluralization.player.1", "player")
        set("en", "pluralization.player.2", "players")
        set("en", "pluralization.player.3", "players")

        set("en", "uninstaller.step.files", "Deleting games")
        set("en", "uninstaller.step.registry", "Deleting registry flags")

        set("en", "jfx.installer.stage1.text", "Welcome to the EXBO Launcher installer. To exit, click on the cross.")
        set("en", "jfx.installer.stage2.text", "Select the installation path for EXBO Launcher.")
        set("en", "jfx.installer.desktopShortcut", "Create desktop shortcut")
        set("en", "jfx.installer.startUpShortcut", "Create start-up shortcut")
        set("en", "jfx.installer.stage3.text", "Installing EXBO Launcher...")
        set("en", "jfx.installer.next", "Next")

        set("en", "jfx.uninstaller.text", "Welcome to the EXBO Launcher uninstaller. To exit, click on the cross.")
        set("en", "jfx.uninstaller.text2", "Uninstalling EXBO Launcher...")

        set("en", "jfx.launcher.general.retry", "Retry")
        set("en", "jfx.launcher.general.cancel", "Cancel")
        set("en", "jfx.launcher.general.change", "Change")
        set("en", "jfx.launcher.general.exit", "Exit")
        set("en", "jfx.launcher.general.confirm", "Confirm")
        set("en", "jfx.launcher.general.next", "Continue")
        set("en", "jfx.launcher.general.done", "Finish")

        set("en", "jfx.launcher.mail_confirm.sended", "A confirmation code was sent to your email address")
        set("en", "jfx.launcher.mail_confirm.enter_mail", "Enter new email")
        set(
            "en",
            "jfx.launcher.mail_confirm.initial",
            "We need to confirm your email address&#10;You provided %s when you registered&#10;Is this your email?",
        )
        set(
            "en",
            "jfx.launcher.mail_change.text",
            "A process has been started to change the email address associated with your account on %s&#10;Is this your email?"
        )
        set("en", "jfx.launcher.main.news", "News")
        set("en", "jfx.bootstrap.auth.download", "Download")

    }

    // Picks the plural form: 11..14 and other endings -> "many", ending in 1 -> "one", ending in 2..4 -> "few"
    fun formatOnlinePlayers (number: Int) : String {
        // Plural forms ordered to match the index chosen below: slot 0 is pluralization.player.3,
        // slot 1 is .1 and slot 2 is .2. Each form is fetched through get on every call. The
        // result therefore follows the language selected at call time and, for a language lacking
        // these keys, uses the Russian forms.
        val lines = arrayOf(this["pluralization.player.3"], this["pluralization.player.1"], this["pluralization.player.2"])
        // Decimal text of the number. It is used for the last-digit tests and as the prefix of the
        // returned string. For negative input it includes the leading minus sign.
        val numberStr = number.toString()
        // The branches are tested top to bottom and the first match wins. The teen range must
        // therefore stay ahead of the last-digit tests. For example, 112 ends in 2 but takes slot
        // 0, because 112 % 100 is 12.
        val index = when {
            // Numbers whose last two digits are 11 through 14 take slot 0, e.g. 11, 14, 211.
            // Kotlin's % keeps the sign of the dividend, so -12 % 100 is -12. This branch never
            // matches negative numbers, and -12 falls through to the last-digit tests, taking slot
            // 2.
            number % 100 in 11..14 -> 0
            // A last digit of 1 outside the teen range maps to slot 1. For example, 1, 21 and 101
            // give the .1 form: "21 player" in English and the singular Russian form when Russian
            // is selected.
            numberStr.endsWith("1") -> 1
            // A last digit of 2, 3 or 4 outside the teen range maps to slot 2; for example, 23
            // gives the .2 form. Every other last digit, 0 and 5 through 9, reaches the else
            // branch and uses slot 0. For example, 0 gives "0 players" in English.
            numberStr.endsWith("2") || numberStr.endsWith("3") || numberStr.endsWith("4") -> 2
            else -> 0
        }
        // Joins the number and the chosen form with one space; 5 produces "5 " followed by the .3
        // form. No digit grouping or locale-specific number formatting is applied, so 1500 comes
        // out as "1500" followed by the slot 0 form.
        return numberStr + " " + lines[index]
    }
}
