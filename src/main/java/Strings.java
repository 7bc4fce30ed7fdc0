/**
 * All user interface text, read through KQQMIDlet.strings.
 */
public final class Strings
{
    // sent with Login as LG=
    public String language            = "zh";

    // login, progress and help screens
    public String loginTitle          = "登录";
    public String loginLabel          = "登录";
    public String accountLabel        = "号码";
    public String passwordLabel       = "密码";
    public String rememberLabel       = "记住密码";
    public String exitLabel           = "退出";
    public String cancelLabel         = "取消";
    /**
     * The tests expect the disconnected form's commands labelled retryLabel then exitLabel, in
     * that order.
     */
    public String retryLabel          = "重试";
    public String helpLabel           = "帮助";
    public String nextLabel           = "下一条";
    public String previousLabel       = "上一页";
    /**
     * LogoCanvas draws this text once, bold and large, centred horizontally with its baseline at
     * mid-height on a white screen.
     */
    public String progressTitle       = "请稍候";
    public String progressText        = "正在连接服务器...";
    public String urlOpenedText       = "已打开网页，请在浏览器中查看。";
    public String helpTitle           = "帮助";
    public String helpText            = "输入号码和密码后选择\"登录\"。";
    public String tipsTitle           = "按键";
    public String tipsText            = "主列表中：左右键切换分组，上下键移动，确认键打开消息或聊天，*键切换显示方式，0键换颜色，#键退出。";
    public String warningTitle        = "费用";
    public String warningText         = "使用本软件会产生网络流量费，由运营商收取。";
    public String infoTitle           = "关于";
    public String infoText            = "手机聊天客户端。";
    public String errorTitle          = "错误";
    public String invalidAccountText  = "号码或密码错误，请重新输入！";
    public String badResponseText     = "服务器应答有误，请稍候再试。";
    public String connectionErrorText = "网络连接失败，请检查设置后重试。";
    public String noticePrefix        = "通知：";
    /**
     * Tests find the disconnected form by this title, so it must differ from other form titles.
     */
    public String disconnectedTitle   = "连接中断";
    public String disconnectedText    = "与服务器的连接已中断。";
    public String emptyListTitle      = "提示";
    public String emptyListText       = "您的好友列表是空的，可以通过菜单添加好友。";

    // main list
    public String menuLabel           = "菜单";
    public String listExitLabel       = "退出";
    public String widthSample         = "WWWWWWWWWW";
    /**
     * The tests press 3 to reach the first row before stepping down to a contact.
     */
    public String jumpTip             = "按3键到第一个，按6键到最后一个。";
    public String pagingTip           = "按1键向上翻页，按4键向下翻页。";
    /**
     * Key 5 opens a waiting message, as the tests do with the ad pushed at login.
     */
    public String newMessageTip       = "按5键查看新消息。";
    public String modeTip             = "按*键只显示在线好友。";
    public String hashKeyTip          = "按#键退出。";
    public String introText           = "欢迎使用！左软键打开菜单，确认键查看消息或与好友聊天，2键跳到最后发消息的人。";
    public String overlayTitle        = "使用说明";
    public String overlayFooter       = "按任意键继续";
    public String exitTitle           = "退出";
    public String exitText            = "确定要退出吗？";
    public String searching           = "正在查找...";

    // messages
    public String back                = "返回";
    public String replyLabel          = "回复";
    public String message             = "消息";
    /**
     * Label of the back command on the system message form and on the main menu and status lists.
     */
    public String backLabel           = "返回";
    public String sendLabel           = "发送";
    public String reopenLabel         = "确定";
    public String emoticonLabel       = "表情";
    public String optionsLabel        = "短语";
    public String inputTitle          = "输入消息";
    public String emptyMessage        = "消息不能为空！";
    public String sentMessage         = "消息已发送";
    public String[] phraseLabels      = { "你好！", "在吗？", "稍等一下。", "好的。", "谢谢！", "再见！" };
    /**
     * Also the label of the history entry in the contact menu.
     */
    public String historyTitle        = "聊天记录";
    public String noHistoryText       = "没有聊天记录。";

    // advertisements
    public String adTitle             = "消息";
    /**
     * Tests fire the ad form's command and the message box's send by these labels.
     */
    public String select              = "选择";
    public String send                = "发送";

    // profile
    public String userInfoTitle       = "个人资料";
    public String nickPrefix          = "昵称：";
    public String uinPrefix           = "号码：";
    public String genderMale          = "性别：男";
    public String genderFemale        = "性别：女";
    public String agePrefix           = "年龄：";
    public String locationPrefix      = "地区：";

    // add friend
    public String ok                  = "确定";
    /**
     * MainMenu builds its exit commands from ok and cancel when it is constructed, so
     * KQQMIDlet.strings must be set before that.
     */
    public String cancel              = "取消";
    /**
     * Title of the alert that reports a full blacklist.
     */
    public String notice              = "提示";
    public String enterNumber         = "输入好友号码";
    /**
     * Also the label of the add entry in the main menu.
     */
    public String addFriend           = "添加好友";
    public String sending             = "请求已发出，请稍候...";
    public String invalidNumber       = "号码格式错误！";
    public String cannotAddSelf       = "不能添加自己为好友！";
    public String blacklisted         = "该号码在黑名单中！";
    public String alreadyFriend       = "已经是您的好友。";
    public String addSucceeded        = "添加好友成功！";
    public String needsVerify         = "需要身份验证，请输入验证信息。";
    public String refusesAdd          = "拒绝任何人加为好友。";
    public String addFailed           = "添加好友失败！";
    public String serverError         = "服务器错误，请稍候再试。";
    public String verify              = "验证";
    public String verifyMessage       = "验证信息";
    public String addConfirmed        = "验证信息已发送";

    // search
    public String searchTitle         = "查找好友";
    public String regionTitle         = "地区";
    public String ageTitle            = "年龄";
    public String genderTitle         = "性别";
    public String firstGenderLabel    = "女";
    public String secondGenderLabel   = "男";
    public String applyLabel          = "查找";
    public String resultTitle         = "查找结果";
    public String addLabel            = "加为好友";
    public String prevLabel           = "上一个";
    public String genderZeroText      = "性别：女";
    public String genderOtherText     = "性别：男";
    public String regionPrefix        = "地区：";
    // region code (index+2)%34: the last entry sends 0, any region
    public String[] regionLabels      = { "北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江",
        "上海", "江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南",
        "重庆", "四川", "贵州", "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "香港", "不限" };

    // main menu
    public String menuTitle           = "菜单";
    public String menuProfile         = "查看资料";
    public String menuBlock           = "加入黑名单";
    public String menuUnblock         = "移出黑名单";
    public String menuDelete          = "删除好友";
    public String menuRemoveRecent    = "从最近联系人中删除";
    /**
     * Both the menu entry and the title of the status list.
     */
    public String menuStatus          = "更改状态";
    /**
     * Index i of the choice sends MainMenu.statusCodes[i], so the second label sends "30"; the
     * three labels must stay in step with the three codes.
     */
    public String[] statusLabels      = { "在线", "离开", "隐身" };
    public String soundOnLabel        = "打开声音";
    /**
     * The label names the change a selection makes: while sounds play, soundOff is 0 and this off
     * label is shown.
     */
    public String soundOffLabel       = "关闭声音";
    public String hintsOnLabel        = "打开提示";
    /**
     * Likewise shown while hints are on, since hintsOff is 0.
     */
    public String hintsOffLabel       = "关闭提示";
    public String blacklistFull       = "黑名单已满，最多10个号码！";

    // system messages
    public String sysMsgTitle         = "系统消息";
    /**
     * The system texts follow the number directly, hence the leading space: 10002 and sysAccepted
     * give "10002 同意了您的请求".
     */
    public String sysAddedYou         = " 已将您加为好友";
    public String sysRequest          = " 请求加您为好友";
    /**
     * Starts a second line, added only when the request carries non-empty verification text.
     */
    public String sysVerifyPrefix     = "验证信息：";
    public String sysAccepted         = " 同意了您的请求";
    public String sysRefused          = " 拒绝了您的请求";
    /**
     * Accepting sends code "0" and refusing "1"; both commands appear only on a request to add the
     * user.
     */
    public String acceptLabel         = "同意";
    public String refuseLabel         = "拒绝";
}
