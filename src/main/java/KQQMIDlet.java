/*
 * Runs the application lifecycle and the login flow. The constructor builds the shared singletons,
 * which other code reaches through static fields, and creates every Command. startApp either
 * resumes or shows the splash canvas. The login form checks the account and shows a progress form
 * with a gauge, and login then goes through connectionManager with this object as the callback.
 * The reply comes back through handleResponse or onError, which clear loggingIn on failure or move
 * on to loading lists. The same class also plays the two MIDI alert sounds, runs the chained help
 * screens and keeps track of which screen sits behind a temporary Alert.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class KQQMIDlet extends MIDlet
    implements CommandListener, ResponseListener, PlayerListener
{
    /**
     * Default endpoint; the constructor replaces it with the Server-Url property when present, and
     * a redirect reply in handleResponse overwrites it again.
     */
    public static String serverUrl = "socket://203.0.113.1:4701";
    /**
     * Index into mobileTypeNames chosen by readMobileType; it stays 0 when the property is missing
     * or matches no name.
     */
    public static int mobileType = 0;

    /**
     * Holds four entries, the same count as mobileTypeNames.
     */
    public static final String[] deviceKeys = {
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY",
        "YOUR_APP_KEY"
    };

    public static final String[] mobileTypeNames = {"NOKIA", "MOTO", "SE", "SIEMENS"};

    /**
     * These static fields are assigned once in the constructor so other classes can reach the
     * shared objects; loadingCanvas is the exception, set in startApp and cleared in
     * showLoginForm.
     */
    public static KQQMIDlet instance;
    public static Display display;
    public static MainMenu mainMenu;
    public static QqSession connectionManager;
    public static FriendList friendList;
    public static ItemListCanvas listCanvas;
    public static MessageCenter messageCenter;
    public static MessageComposer messageComposer;
    public static UserInfoForm userInfoForm;
    public static AddFriendForm addFriendForm;
    public static ResourceLoader resourceLoader;
    public static LogWriter logWriter;
    public static Alerts keepAlive;
    public static Strings strings;
    public static MessageLog messageLog;
    public static LogoCanvas loadingCanvas;
    public static AdMsgHandler adMsgHandler;
    private Form resultForm;
    private Form loginForm;
    private Command loginCommand;
    private Command cancelCommand;
    private Command exitCommand;
    private Command retryCommand;
    private Command helpCommand;
    private Command cancelReconnectCommand;
    private Command nextToTipsCommand;
    private Command nextToInfoCommand;
    private Command previousToTipsCommand;
    private Command previousToHelpCommand;
    private Command previousToWarningCommand;
    private Command nextToWarningCommand;
    private Command backCommand;
    /**
     * 0 while waiting for the login reply, 1 after a first-load login succeeds; updateProgress
     * uses it to choose the gauge cap.
     */
    private int loginStage              = 0;
    private String account;
    private String password;
    private TextField accountField;
    private TextField passwordField;
    private ChoiceGroup rememberChoice;
    private boolean paused = false;
    /**
     * Snapshot of loggingIn taken in pauseApp, which startApp reads on resume to pick the screen
     * to show.
     */
    private boolean wasLoggedIn = false;
    private Displayable pausedScreen;
    /**
     * Gates handleResponse: replies are acted on only while this is true, and every failure path
     * clears it.
     */
    public  boolean loggingIn = false;
    private Player msgPlayer;
    private InputStream msgStream;
    private Player globalPlayer;
    private InputStream globalStream;
    public static int helloInterval = 65;
    private Gauge progressGauge;
    private int progressValue = 0;
    /**
     * 0 means idle, 1 counts three updateProgress calls and then returns to the login form, and 2
     * advances the login gauge.
     */
    private int progressMode  = 0;
    /**
     * The last Alert shown and the screen it hands back to, so currentScreen can see past an Alert
     * that is still showing.
     */
    private Alert alert = null;
    private Displayable alertReturnScreen = null;

    public KQQMIDlet()
    {
        // Instantiate core data structures, preference classes, UI elements, along with the Commands.
        instance        = this;
        display         = Display.getDisplay(this);
        if (getAppProperty("Server-Url") != null) serverUrl = getAppProperty("Server-Url");
        mobileType      = readMobileType();
        strings         = new Strings();
        connectionManager = new QqSession();
        messageLog      = new MessageLog();
        mainMenu        = new MainMenu();
        friendList      = new FriendList();
        listCanvas      = new ItemListCanvas();
        keepAlive       = new Alerts();
        messageCenter   = new MessageCenter();
        messageComposer = new MessageComposer();
        userInfoForm    = new UserInfoForm();
        addFriendForm   = new AddFriendForm();
        resourceLoader  = new ResourceLoader();
        logWriter       = new LogWriter();
        adMsgHandler    = new AdMsgHandler();
        DataStoreUtil.ensureRecords();
        // strings must already exist because every label comes from it. Several Commands share a
        // label, but commandAction tells them apart by object identity, so each one needs its own
        // instance.
        loginCommand    = new Command(strings.loginLabel, Command.SCREEN, 1);
        cancelCommand   = new Command(strings.cancelLabel, Command.BACK, 2);
        exitCommand     = new Command(strings.exitLabel, Command.BACK, 2);
        retryCommand    = new Command(strings.retryLabel, Command.SCREEN, 1);
        helpCommand     = new Command(strings.helpLabel, Command.SCREEN, 2);
        cancelReconnectCommand = new Command(strings.cancelLabel, Command.BACK, 2);
        nextToTipsCommand = new Command(strings.nextLabel, Command.SCREEN, 1);
        nextToInfoCommand = new Command(strings.nextLabel, Command.SCREEN, 1);
        previousToTipsCommand = new Command(strings.previousLabel, Command.BACK, 1);
        previousToHelpCommand = new Command(strings.previousLabel, Command.BACK, 1);
        nextToWarningCommand = new Command(strings.nextLabel, Command.SCREEN, 1);
        previousToWarningCommand = new Command(strings.previousLabel, Command.BACK, 1);
        backCommand     = new Command(strings.cancelLabel, Command.BACK, 1);
    }

    // Maps the "Mobile-Type" application property to an index into mobileTypeNames.
    private static int readMobileType()
    {
        // Linear match on the exact property text; for example "SE" gives 2, while an unknown or
        // missing value falls back to 0.
        int type = 0;
        String vendor = instance.getAppProperty("Mobile-Type");
        if (vendor != null)
        {
            for (int index = 0; index < mobileTypeNames.length; index++)
            {
                if (mobileTypeNames[index].equals(vendor))
                {
                    type = index;
                    break;
                }
            }
        }
        return type;
    }

    public final void startApp()
    {
        // Either resume after a pause or run the boot sequence.
        if (paused)
        {
            paused = false;
            if (wasLoggedIn && !keepAlive.firstLoad)
            {
                Alerts.showMainForm();
            }
            else
            {
                if (wasLoggedIn && !loggingIn)
                    showLoginForm();
                else
                    display.setCurrent(pausedScreen);
            }
        }
        else
        {
            // On a cold start, saved menu state loads first, then the splash canvas is shown and
            // the keep-alive timer started.
            mainMenu.loadState();
            loadingCanvas = new LogoCanvas();
            display.setCurrent(loadingCanvas);
            loadingCanvas.start();
            keepAlive.startTimer();
        }
    }

    public final void pauseApp()
    {
        paused = true;
        wasLoggedIn = loggingIn;
        // currentScreen is used so that an Alert showing at pause is recorded as the screen it
        // would have returned to.
        pausedScreen = currentScreen();
    }

    public final void destroyApp(boolean unconditional)
    {
        // Friend and recent lists are written out whenever the platform or quit destroys the app.
        friendList.saveFriends();
        friendList.saveRecent();
    }

    public final void quit()
    {
        // The connection and timer are stopped before the lists are saved, and the platform is
        // told only after saving.
        connectionManager.stop();
        keepAlive.stopTimer();
        destroyApp(false);
        notifyDestroyed();
    }
    public final void showLoginForm()
    {
        loggingIn = false;
        connectionManager.deactivate();
        loadingCanvas = null;
        String prefillAccount  = null;
        String prefillPassword = null;
        // Credentials typed in the last attempt in this session take precedence; stored settings
        // are used only when neither is held in memory.
        if (account != null && password != null)
        {
            prefillAccount  = account;
            prefillPassword = password;
        }
        else
        {
            DataStoreUtil.loadSettings();
            prefillAccount  = DataStoreUtil.getUserName();
            prefillPassword = DataStoreUtil.getPassword();
        }
        // The account field accepts digits only, up to 10 characters; the password allows up to
        // 16.
        accountField = new TextField(strings.accountLabel, prefillAccount, 10, TextField.NUMERIC);
        passwordField = new TextField(strings.passwordLabel, prefillPassword, 16, TextField.PASSWORD);
        rememberChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        rememberChoice.append(strings.rememberLabel, null);
        // The single remember checkbox starts from the stored flag; onLoginSuccess reads it back
        // when saving.
        boolean[] defaultChecked = new boolean[1];
        defaultChecked[0] = DataStoreUtil.isRememberLogin();
        rememberChoice.setSelectedFlags(defaultChecked);
        loginForm = new Form(strings.loginTitle);
        loginForm.append(accountField);
        loginForm.append(passwordField);
        loginForm.append(rememberChoice);
        String infoText = strings.helpText + "\n" + strings.tipsText;
        loginForm.append(infoText);
        loginForm.addCommand(loginCommand);
        loginForm.addCommand(helpCommand);
        loginForm.addCommand(exitCommand);
        loginForm.setCommandListener(this);
        display.setCurrent(loginForm);
    }

    public final void setProgressMode(int mode)
    {
        // Each mode change restarts the counter so a new sequence starts at zero.
        progressValue = 0;
        progressMode = mode;
    }

    public final void resetProgress()
    {
        progressMode = 0;
    }

    public final void updateProgress()
    {
        // Each call advances one step. In mode 2 the value is capped at 10 before any login
        // success and at 19 afterwards, so the 20-step gauge never fills; for example 15 calls at
        // stage 0 leave it at 10.
        switch (progressMode)
        {
        case 1:
            progressValue++;
            if (progressValue == 3)
            {
                resetProgress();
                showLoginForm();
            }
            break;
        case 2:
            progressValue++;
            if (loginStage < 1)
            {
                if (progressValue > 10)
                    progressValue = 10;
            }
            else
            if (progressValue >= 19)
            {
                progressValue = 19;
            }
            // progressGauge exists only after startLogin or loginWithAccount, and both set mode 2
            // right after creating it.
            progressGauge.setValue(progressValue);
            break;
        case 0:
            break;
        default:
            break;
        }
    }

    public final void showDisconnected(boolean withRetry)
    {
        // The connection, refresh and both polling loops are stopped before the user is offered
        // retry or exit.
        connectionManager.deactivate();
        keepAlive.resetRefresh();
        messageCenter.disablePolling();
        friendList.disablePolling();
        if (withRetry)
            showForm(strings.disconnectedTitle, strings.disconnectedText, this, retryCommand, exitCommand);
        else
            showForm(strings.disconnectedTitle, strings.disconnectedText, this, exitCommand, null);
    }

    public final void showForm(String title, String body, CommandListener handler, Command primary, Command secondary)
    {
        // Each call replaces resultForm; the login methods rely on this to append the gauge to the
        // progress form they just showed.
        resultForm = new Form(title);
        resultForm.append(body);
        if (primary != null) resultForm.addCommand(primary);
        if (secondary != null) resultForm.addCommand(secondary);
        resultForm.setCommandListener(handler);
        display.setCurrent(resultForm);
    }

    private void closeStreams()
    {
        // Closes and nulls each stream and player in turn; any exception ends the method silently.
        try
        {
            if (msgStream != null)
            {
                msgStream.close();
                msgStream = null;
            }
            if (msgPlayer != null)
            {
                msgPlayer.close();
                msgPlayer = null;
            }
            if (globalStream != null)
            {
                globalStream.close();
                globalStream = null;
            }
            if (globalPlayer != null)
            {
                globalPlayer.close();
                globalPlayer = null;
            }
        }
        catch (Exception exception) { }
    }

    public final void playSound(int mode)
    {
        try
        {
            // A non-zero soundOff mutes everything, and nothing is stopped or created.
            if (mainMenu.soundOff != 0)
                return;
            // Both players are stopped and deallocated first so only one tune plays at a time.
            if (msgPlayer != null)
            {
                msgPlayer.stop();
                msgPlayer.deallocate();
            }
            if (globalPlayer != null)
            {
                globalPlayer.stop();
                globalPlayer.deallocate();
            }
            switch (mode)
            {
            case 1:
                // Each player is created once from its bundled resource and then reused; later
                // calls only prefetch and start it again.
                if (msgPlayer == null)
                {
                    msgStream = getClass().getResourceAsStream("/msg.mid");
                    msgPlayer = Manager.createPlayer(msgStream, "audio/midi");
                    msgPlayer.addPlayerListener(this);
                }
                msgPlayer.prefetch();
                msgPlayer.start();
                return;

            case 2:
                if (globalPlayer == null)
                {
                    globalStream = getClass().getResourceAsStream("/Global.mid");
                    globalPlayer = Manager.createPlayer(globalStream, "audio/midi");
                    globalPlayer.addPlayerListener(this);
                }
                globalPlayer.prefetch();
                globalPlayer.start();
                return;

            default:
                return;
            }
        }
        catch (Exception exception)
        {
            // Any media failure releases both players and streams, so the next call builds them
            // again from scratch.
            closeStreams();
            return;
        }
    }

    public final Displayable currentScreen()
    {
        Displayable current = display.getCurrent();
        // While the Alert is on screen, the screen it will return to is reported instead.
        if (current == alert)
            return alertReturnScreen;
        else
            return current;
    }

    public final void showAlert(String title, String body, AlertType alertType, Displayable returnScreen)
    {
        try
        {
            Displayable previous = currentScreen();
            alert = new Alert(title, body, null, alertType);
            // With an explicit return screen, the Alert shows for 3 seconds and then goes there.
            // Without one, it shows for 5 seconds and the display returns to the screen that was
            // current before it.
            if (returnScreen != null)
            {
                alertReturnScreen = returnScreen;
                alert.setTimeout(3000);
                display.setCurrent(alert, alertReturnScreen);
            }
            else
            {
                alertReturnScreen = previous;   // the screen the alert gives back to
                alert.setTimeout(5000);
                display.setCurrent(alert);
            }
        }
        catch (Exception exception) { }
    }

    public final void showHelp()
    {
        // The help screens chain help, tips, warning, info through their next commands;
        // backCommand on any of them returns to the login form.
        showForm(strings.helpTitle, strings.helpText, this, nextToTipsCommand, backCommand);
    }

    private void showTips()
    {
        showForm(strings.tipsTitle, strings.tipsText, this, nextToWarningCommand, backCommand);
    }

    private void showWarning()
    {
        showForm(strings.warningTitle, strings.warningText, this, nextToInfoCommand, backCommand);
    }

    private void showInfo()
    {
        showForm(strings.infoTitle, strings.infoText, this, backCommand, null);
    }

    public final void startLogin()
    {
        // Kept in fields because retry, the redirect and the remember-me save all reuse them
        // later.
        account  = accountField.getString();
        password = passwordField.getString();
        try
        {
            // The account needs at least 5 characters and a value of at least 10001. "10000" fails
            // on value, "1234" on length, and non-digits throw and land in the catch with the same
            // alert.
            if (account.length() < 5 || Long.parseLong(account) < 10001L)
            {
                loggingIn = false;
                showAlert(strings.errorTitle, strings.invalidAccountText, AlertType.ERROR, loginForm);
                return;
            }
        }
        catch (Exception exception)
        {
            loggingIn = false;
            showAlert(strings.errorTitle, strings.invalidAccountText, AlertType.ERROR, loginForm);
            return;
        }
        loggingIn = true;
        // The progress form offers only cancel; the gauge of 20 steps is appended to it and then
        // driven by updateProgress.
        showForm(strings.progressTitle, strings.progressText, this, null, cancelCommand);
        progressGauge = new Gauge("", false, 20, 0);
        resultForm.append(progressGauge);
        setProgressMode(2);
        progressGauge.setValue(0);
        loginStage = 0;
        // The reply arrives through handleResponse or onError, since this object is passed as the
        // listener.
        connectionManager.activate();
        connectionManager.login(account, password, this);
    }

    public final void loginWithAccount(String qqNumber, String password)
    {
        // If either credential is missing, the account falls back to the stored user name.
        if (qqNumber == null || password == null)
        {
            qqNumber = DataStoreUtil.getUserName();
        }
        try
        {
            if (qqNumber.length() < 5 || Long.parseLong(qqNumber) < 10001L)
            {
                loggingIn = false;
                showAlert(strings.errorTitle, strings.invalidAccountText, AlertType.ERROR, loginForm);
                return;
            }
        }
        catch (Exception exception)
        {
            loggingIn = false;
            showAlert(strings.errorTitle, strings.invalidAccountText, AlertType.ERROR, loginForm);
            return;
        }
        loggingIn = true;
        // Unlike startLogin, cancelling here leads to the disconnected screen rather than the
        // login form.
        showForm(strings.progressTitle, strings.progressText, this, null, cancelReconnectCommand);
        progressGauge = new Gauge("", false, 20, 0);
        resultForm.append(progressGauge);
        setProgressMode(2);
        progressGauge.setValue(0);
        loginStage = 0;
        connectionManager.activate();
        connectionManager.login(qqNumber, this.password, this);
    }

    public final void openUrl(String url)
    {
        try
        {
            // A true result means the platform needs the app to exit before it can handle the
            // request, so the user is told with an info alert.
            boolean mustExit = platformRequest(url);
            if (mustExit)
                showAlert(strings.progressTitle, strings.urlOpenedText, AlertType.INFO, null);
        }
        catch (ConnectionNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Commands are matched by reference, so only the exact instances built in the constructor are
     * recognised.
     */
    public final void commandAction(Command command, Displayable screen)
    {
        if (command == loginCommand)
        {
            startLogin();
        }
        else if (command == cancelCommand)
        {
            // Cancel is ignored unless a login is in progress, so a late press does nothing.
            if (!loggingIn)
                return;
            loggingIn = false;
            connectionManager.deactivate();
            display.setCurrent(loginForm);
        }
        else if (command == cancelReconnectCommand)
        {
            showDisconnected(true);
        }
        else if (command == retryCommand)
        {
            loggingIn = false;
            // After first load has finished, retry reconnects with the saved credentials; before
            // that it only shows the login form again.
            if (!keepAlive.firstLoad)
                loginWithAccount(account, password);
            else
                display.setCurrent(loginForm);
        }
        else if (command == exitCommand)
        {
            quit();
        }
        else if (command == helpCommand || command == previousToHelpCommand)
        {
            showHelp();
        }
        else if (command == previousToWarningCommand || command == nextToWarningCommand)
        {
            showWarning();
        }
        else if (command == nextToTipsCommand || command == previousToTipsCommand)
        {
            showTips();
        }
        else if (command == nextToInfoCommand)
        {
            showInfo();
        }
        else if (command == backCommand)
        {
            loggingIn = false;
            display.setCurrent(loginForm);
        }
    }

    private void onLoginSuccess()
    {
        // A reconnect after first load queries status, refreshes and goes straight to the main
        // form. A first login instead raises loginStage so the gauge can pass 10, requests the
        // list, and saves credentials.
        if (!keepAlive.firstLoad)
        {
            connectionManager.sendQueryStat(keepAlive);
            keepAlive.requestRefresh();
            Alerts.showMainForm();
        }
        else
        {
            loginStage = 1;
            connectionManager.sendList(keepAlive);
            boolean flags[] = new boolean[1];
            rememberChoice.getSelectedFlags(flags);
            // When remember is unchecked, empty strings and false are saved, so no credentials are
            // kept.
            DataStoreUtil.saveCredentials(flags[0] ? account : "", flags[0] ? password : "", flags[0]);
        }
    }

    public final void handleResponse(String request, String response)
    {
        // Replies that arrive after a cancel or failure has cleared loggingIn are dropped.
        if (!loggingIn)
            return;
        String cmd = DataStoreUtil.getParamValue("CMD", response).toUpperCase();
        String res = DataStoreUtil.getParamValue("RES", response);
        String rs  = DataStoreUtil.getParamValue("RS",  response);
        String ra  = DataStoreUtil.getParamValue("RA",  response);

        // For a LOGIN with RES 0, RS picks the outcome. 0 and 14 succeed; 12 shows a notice and
        // then succeeds; 2 redirects; 10, 11 and 13 open the payment form with different messages;
        // any other value shows the server's RA text.
        if (cmd.equals("LOGIN") && res.equals("0"))
{
    if (rs.equals("0"))
    {
        onLoginSuccess();
    }
    else if (rs.equals("2"))
    {
        // Redirect to another server address
        connectionManager.deactivate();
        String ip   = DataStoreUtil.urlDecode(DataStoreUtil.getParamValue("SI", response));
        String port = DataStoreUtil.urlDecode(DataStoreUtil.getParamValue("SP", response));
        // The new endpoint is built from the decoded SI and SP values, and the same account is
        // logged in again against it.
        serverUrl = "socket://" + ip + ":" + port;
        connectionManager.login(account, password, this);
        connectionManager.activate();
    }
    else if (rs.equals("10"))
    {
        // loggingIn is cleared so no further replies are handled while the payment form is up;
        // that form returns to loginForm.
        loggingIn = false;
        QBPayment payment = new QBPayment(this, account, password);
        payment.showForm(loginForm, payment.renewPromptMsg);
    }
    else if (rs.equals("11"))
    {
        loggingIn = false;
        QBPayment payment = new QBPayment(this, account, password);
        payment.showForm(loginForm, payment.trialExpiredMsg);
    }
    else if (rs.equals("12"))
    {
        loggingIn = false;
        String noticeText = DataStoreUtil.getParamValue("LF", response);
        // The LF notice shows as a 5-second info alert over the current screen, and login then
        // goes on as a success.
        showAlert(strings.loginLabel, strings.noticePrefix + noticeText, AlertType.INFO, null);
        onLoginSuccess();
    }
    else if (rs.equals("13"))
    {
        loggingIn = false;
        QBPayment payment = new QBPayment(this, account, password);
        payment.showForm(loginForm, payment.notSubscribedMsg);
    }
    else if (rs.equals("14"))
    {
        onLoginSuccess();
    }
    else
    {
        loggingIn = false;
        // The server's own RA text is shown, returning to the login form.
        showAlert(strings.errorTitle, ra, AlertType.INFO, loginForm);
    }
}
        else if (cmd.equals("LOGIN") && res.equals("5"))
        {
            // RES 5 is treated as a rejected account; every other reply shape gets the generic
            // bad-response alert.
            loggingIn = false;
            showAlert(strings.errorTitle, strings.invalidAccountText, AlertType.ERROR, loginForm);
        }
        else
        {
            loggingIn = false;
            showAlert(strings.errorTitle, strings.badResponseText, AlertType.INFO, loginForm);
        }
    }

    public final void onError(String message)
    {
        // After first load this is treated as a dropped session with a retry offer; before it, an
        // error alert returns to the login form.
        loggingIn = false;
        connectionManager.deactivate();
        if (!keepAlive.firstLoad)
            showDisconnected(true);
        else
            showAlert(strings.errorTitle, strings.connectionErrorText, AlertType.ERROR, loginForm);
    }

	public final void playerUpdate(Player player, String event, Object eventData) {

		// At the end of the tune the player is stopped and deallocated but kept, so playSound can
		// prefetch and start the same instance again.
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.stop();
				player.deallocate();
			} catch (Exception ex) {
				return;
			}
		}
	}
}
