/*
 * Drives the screens and HTTP requests that subscribe or unsubscribe an account to a paid monthly
 * service. The constructor prepares the prompt texts, the encoded password, the service id and the
 * HTTP client. The subscribe command from showForm sends a request with this object as the
 * response listener. handleResponse checks that the reply echoes this account and service, then
 * picks a message from the result code according to which operation is pending. The state field
 * records that operation and whether it has already been retried once after a transport error;
 * onError uses it to resend once before reporting failure.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// QQ币支付
public final class QBPayment
        implements CommandListener, ResponseListener {
    private KQQMIDlet midlet;
    private HttpClient httpClient;
    private String uin;

    /**
     * The password is hashed and encoded once here, and every request carries only this form.
     */
    private String encodedPassword;
    private String serviceId;
    /**
     * Default billing base URL; the constructor replaces it when the Billing-Url application
     * property is set.
     */
    private String baseUrl = "http://mobile-billing.example/cgi-bin/";

    private Form form;
    private Command subscribeCommand; // 开通
    private Command unsubscribeCommand; // 关闭
    private Command backCommand; // 返回
    private Command cancelCommand;
    private Command okCommand; // 确定

    private String openServiceTitle = "开通服务";
    private String closeServiceTitle = "关闭服务";
    private String confirmLabel = "确定";
    private String backLabel = "返回";
    /**
     * Appended to the pricing and low-balance prompts so that each one ends with ways to top up.
     */
    private String coinsHelpText = "您可以通过以下途径获得Q币：\n" +
            "1、到各地零售商处购买实物Q币卡；\n" +
            "2、到各地网吧找网吧管理员充值；\n" +
            "3、利用固定电话拨打55501234申请；\n" +
            "4、登录billing.example注册进入银行购买Q币系统。\n" +
            "更多详情请登录http://portal.example查询。";
    private String openSuccessMsg;
    private String insufficientBalanceMsg;
    private String wrongPasswordMsg;
    private String alreadyOpenedMsg;
    private String trialVersionMsg;
    private String openFailedMsg;
    private String closeSuccessMsg;
    private String closeFailedMsg;
    private String alreadyClosedMsg;
    private String notOpenedMsg;
    private String trialNotOpenedMsg;
    private String requestSentMsg;
    private String busyTitle;
    private String busyMessage;

    /**
     * Public prompts built the same way as the private ones; each states the monthly price and
     * ends with the help text.
     */
    public String trialExpiredMsg;
    public String renewPromptMsg;
    public String notSubscribedMsg;

    private Displayable previousDisplayable;
    /**
     * TRIED is set when the user confirms; FAILED replaces it after the first transport error. In
     * IDLE, handleResponse shows nothing and onError does nothing.
     */
    private int state;
    private final static int STATE_IDLE = 0;
    private final static int STATE_SUBSCRIBE_TRIED = 1;
    private final static int STATE_SUBSCRIBE_FAILED = 2;
    private final static int STATE_UNSUBSCRIBE_TRIED = 3;
    private final static int STATE_UNSUBSCRIBE_FAILED = 4;


    public QBPayment(KQQMIDlet theMIDlet, String uin, String password) {
        new StringBuffer()
                .append("为该QQ号码开通服务后，您就可以使用这个号码进行登录和使用。费用为：")
                .append("8个Q币/月（不含网络流量费），")
                .append("通过QQ帐号的Q币支付。点击\"确定\"进行开通。\n")
                .append(coinsHelpText);

        openSuccessMsg = "开通成功，您将可以使用开通的QQ号码进行登录和使用，请点击\"确定\"开始登录。" +
                "系统将每月在您的Q币账户自动扣除8个Q币。" +
                "要停止使用，请在登录界面选择\"关闭\"，关闭后将不能继续使用该号码登录。";

        insufficientBalanceMsg = new StringBuffer()
                .append("您的QQ帐户中的Q币余额不够或者您未开通QQ帐户！\n")
                .append(coinsHelpText)
                .toString();

        wrongPasswordMsg = "QQ号或密码错误，请重试输入！";
        alreadyOpenedMsg = "您已经开通过该服务，无须再次开通！\n" +
                "您可以使用该QQ号码进行登录和使用，请点击\"确定\"开始登录。";
        trialVersionMsg = "该版本软件正处于试用期，无需开通！";
        openFailedMsg = "开通服务失败，请重试！";

        closeSuccessMsg = "关闭成功，该号码将不能继续登录使用。" +
                "要重新使用这个号码，请选择\"开通\"菜单。";
        closeFailedMsg = "关闭服务失败，请重试！";
        alreadyClosedMsg = "您已经关闭过该服务，无须再次关闭！";
        notOpenedMsg = "您没有开通过该服务，无须关闭！";
        trialNotOpenedMsg = "该版本软件正处于试用期，您并没有开通，无需关闭！";

        requestSentMsg = "请求已发出，请稍候...";
        busyTitle = "系统繁忙";
        busyMessage = "系统繁忙，请稍候再试！";
        trialExpiredMsg = new StringBuffer()
                .append("该版本免费试用期已过，该QQ号码没有开通服务，")
                .append("继续使用请通过您的QQ帐户Q币付费，费用为：")
                .append("8个Q币/月（不含网络流量费），")
                .append("点击\"确定\"进行开通。\n")
                .append(coinsHelpText).toString();
        renewPromptMsg = new StringBuffer()
                .append("您的QQ帐户中的Q币余额不够，继续使用请通过您的QQ帐户Q币付费，")
                .append("费用为：8个Q币/月（不含网络流量费），")
                .append("点击\"确定\"进行开通。\n")
                .append(coinsHelpText).toString();
        notSubscribedMsg = new StringBuffer()
                .append("该QQ号码没有开通服务，继续使用请通过您的QQ帐户Q币付费，")
                .append("费用为：8个Q币/月（不含网络流量费），")
                .append("点击\"确定\"进行开通。\n")
                .append(coinsHelpText).toString();
        state = STATE_IDLE;
        midlet = theMIDlet;
        // Reads the application property and, when it is present, reads it again to use its value.
        if (midlet.getAppProperty("Billing-Url") != null) baseUrl = midlet.getAppProperty("Billing-Url");
        this.uin = uin;
        encodedPassword = Codec.encode(Codec.hash(password));
        // Indexes the device key table by the MIDlet's mobile type, so that type must be a valid
        // index.
        serviceId = KQQMIDlet.deviceKeys[KQQMIDlet.mobileType];
        httpClient = new HttpClient(midlet);
        // Several commands share the same label but are distinct objects, and commandAction tells
        // them apart only by identity.
        okCommand = new Command(confirmLabel, Command.OK, 1);
        subscribeCommand = new Command(confirmLabel, Command.OK, 1);
        unsubscribeCommand = new Command(confirmLabel, Command.OK, 1);
        cancelCommand = new Command(backLabel, Command.BACK, 1);
        backCommand = new Command(backLabel, Command.BACK, 1);
    }


    /**
     * Remembers d so that cancel can return to it. The form built here is also the screen that
     * backCommand returns to.
     */
    public final void showForm(Displayable d, String infoMessage) {
        form = new Form(openServiceTitle);
        form.append(infoMessage);
        form.addCommand(subscribeCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        previousDisplayable = d;
        KQQMIDlet.display.setCurrent(form);
    }

    private void sendSubscribe(boolean isTry) {
        // With a base URL B and account 10001, this builds B +
        // "sub.cgi?UIN=10001&PS=<encoded>&SVCID=<id>&TRY=N". isTry does not change the URL and is
        // passed only to send.
        String url = new StringBuffer()
                .append(baseUrl).append("sub.cgi?")
                .append("UIN=").append(uin)
                .append("&PS=").append(encodedPassword)
                .append("&SVCID=").append(serviceId)
                .append("&TRY=N").toString();
        httpClient.send(url, null, this, isTry);
        // The waiting screen offers back, which sets IDLE. If a response arrives later, it then
        // matches neither branch of handleResponse, so no result dialog appears.
        showDialog(openServiceTitle, requestSentMsg, backCommand, null);
    }

    private void sendUnsubscribe(boolean isTry) {
        String url = new StringBuffer()
                .append(baseUrl).append("unsub.cgi?")
                .append("UIN=").append(uin)
                .append("&PS=").append(encodedPassword)
                .append("&SVCID=").append(serviceId)
                .append("&UNREG=B").toString();
        httpClient.send(url, null, this, isTry);
        showDialog(closeServiceTitle, requestSentMsg, backCommand, null);
    }

    /**
     * Null commands are skipped. Every dialog routes its commands to commandAction.
     */
    private void showDialog(String title, String message, Command cmd1, Command cmd2) {
        Form f = new Form(title);
        f.append(message);
        if (cmd1 != null) {
            f.addCommand(cmd1);
        }
        if (cmd2 != null) {
            f.addCommand(cmd2);
        }
        f.setCommandListener(this);
        KQQMIDlet.display.setCurrent(f);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            midlet.startLogin();
        } else if (c == cancelCommand) {
            // Leaves the payment flow for the remembered screen, cancels any request in flight and
            // drops the client.
            KQQMIDlet.display.setCurrent(previousDisplayable);
            httpClient.cancel();
            httpClient = null;
        } else if (c == subscribeCommand) {
            state = STATE_SUBSCRIBE_TRIED;
            sendSubscribe(false);
        } else if (c == unsubscribeCommand) {
            state = STATE_UNSUBSCRIBE_TRIED;
            sendUnsubscribe(false);
        } else if (c == backCommand) {
            state = STATE_IDLE;
            KQQMIDlet.display.setCurrent(form);
        }
    }


    /**
     * If RESULT cannot be parsed as an integer, or any step throws, the catch block below shows
     * the busy dialog instead.
     */
    public final void handleResponse(String url, String data) {
        try {
            String uinStr = DataStoreUtil.getParamValue("UIN", data);
            String serviceIdStr = DataStoreUtil.getParamValue("SVCID", data);
            String resultStr = DataStoreUtil.getParamValue("RESULT", data);
            DataStoreUtil.getParamValue("QBBALANCE", data);
            int result = Integer.parseInt(resultStr);
            // A reply for a different account or service is treated as a busy server rather than
            // being applied.
            if (!uinStr.equals(uin) || !serviceIdStr.equals(serviceId)) {
                showDialog(busyTitle, busyMessage, cancelCommand, null);
                return;
            }

            // The same code means different things per operation: for example, 3 is "already
            // opened" for subscribe but "already closed" for unsubscribe, and 5 is low balance
            // versus a wrong password.
            if (state == STATE_SUBSCRIBE_TRIED ||
                    state == STATE_SUBSCRIBE_FAILED) {
                switch (result) {
                    case 0: // 开通成功
                    // Code 11 is handled exactly like code 0.
                    case 11:
                        showDialog(openServiceTitle, openSuccessMsg, okCommand, cancelCommand);
                        break;
                    case 3: // 已经开通
                        showDialog(openServiceTitle, alreadyOpenedMsg, okCommand, cancelCommand);
                        break;
                    case 4: // 试用版
                        showDialog(openServiceTitle, trialVersionMsg, cancelCommand, null);
                        break;
                    case 5: // 余额不足
                        showDialog(openServiceTitle, insufficientBalanceMsg, cancelCommand, null);
                        break;
                    case 8: // ps不正确
                        showDialog(openServiceTitle, wrongPasswordMsg, cancelCommand, null);
                        break;
                    // Unknown codes offer back, which returns to the form for another try, while
                    // the known outcomes offer only cancel, which leaves the flow.
                    default:
                        showDialog(openServiceTitle, openFailedMsg, backCommand, null);
                        break;
                }
            } else if (state == STATE_UNSUBSCRIBE_TRIED ||
                    state == STATE_UNSUBSCRIBE_FAILED) {
                switch (result) {
                    case 0:
                        showDialog(closeServiceTitle, closeSuccessMsg, cancelCommand, null);
                        break;
                    case 2: // 没有订购
                        showDialog(closeServiceTitle, notOpenedMsg, cancelCommand, null);
                        break;
                    case 3: // 已经关闭
                        showDialog(closeServiceTitle, alreadyClosedMsg, cancelCommand, null);
                        break;
                    case 4: // 试用版
                        showDialog(closeServiceTitle, trialNotOpenedMsg, cancelCommand, null);
                        break;
                    case 5: // ps不正确
                        showDialog(closeServiceTitle, wrongPasswordMsg, cancelCommand, null);
                        break;
                    default:
                        showDialog(closeServiceTitle, closeFailedMsg, backCommand, null);
                        break;
                }
            }
        } catch (Exception e) {
            System.out.println("QBPayment.receiveHttpResponse");
            System.out.println(e);
            showDialog(busyTitle, busyMessage, cancelCommand, null);
        }
    }


    public final void onError(String errorMsg) {
        // One retry per operation: for example, subscribe sets TRIED; a first error moves it to
        // FAILED and resends with isTry true; a second error shows the failure dialog.
        switch (state) {
            case STATE_SUBSCRIBE_TRIED:
                state = STATE_SUBSCRIBE_FAILED;
                sendSubscribe(true);
                break;
            case STATE_SUBSCRIBE_FAILED:
                showDialog(openServiceTitle, openFailedMsg, backCommand, null);
                break;
            case STATE_UNSUBSCRIBE_TRIED:
                state = STATE_UNSUBSCRIBE_FAILED;
                sendUnsubscribe(true);
                break;
            case STATE_UNSUBSCRIBE_FAILED:
                showDialog(closeServiceTitle, closeFailedMsg, backCommand, null);
                break;
        }
        return;
    }
}
