/*
 * Shared numeric codes for the link protocol: wait modes, message types, link states, event codes,
 * byte tags for commands, media, upgrade, JSON and file transfer, file-transfer result codes,
 * notify kinds, UDP channel ids and voice codec types. Each group has its own numbering, and the
 * same value can appear in several groups. So a code only has meaning together with the message or
 * field it came from. Tags are declared as Java bytes, and int codes as ints.
 */
package www.vscomm.net.common;

public class VLinkConst {

    /**
     * The blocking mode is 0, so an int field left at its default selects waiting.
     */
    public static final int SS_NOWAIT	 = 1;	//非阻塞方式
    public static final int SS_WAIT		 = 0;	//阻塞方式


    //MSG TYPE
    public static final int SSUDP_MSG_STREAM = 256;          //码流数据
    /**
     * Message types run consecutively from 256 (0x100) to 0x103, with the first written in
     * decimal; all are above 255, so none fits in a byte tag.
     */
    public static final int SSUDP_MSG_EVENT  = 257;
    public static final int SSUDP_MSG_CHANNEL = 0x102;    //通道数据
    public static final int SSUDP_MSG_LINKED = 0x103;     //连接成功

    //STATUS
    public static final int LKSTS_IDLE			 = 0;	//空闲
    public static final int LKSTS_REGISTER		 = 1;  //注册
    public static final int LKSTS_LINKING		 = 2;  //连接
    public static final int LKSTS_P2P_IDFING	 = 8;	//P2P正在验证状态
    public static final int LKSTS_P2P_IDFOK		 = 9;	//P2P证状态成功
    /**
     * Status values are not declared in numeric order: 7 follows 8 and 9, and no status here takes
     * 3 to 6, so code should test named values rather than ranges.
     */
    public static final int LKSTS_P2P_LINKOK     = 7;
    public static final int LKSTS_VIDEO_NOW		 = 10;	//直接传输
    public static final int LKSTS_VIDEO_CLOUD	 = 11;	//云转发

    /**
     * App-side statuses start at 10000001, far above the link status range 0..11, so both kinds
     * can share one int without clashing.
     */
    public static final int APPLKSTS_PWDERR		 = 10000001;	//密码错误
    public static final int APPLKSTS_OFFLINE	 = 10000002;	//离线


    /**
     * Event codes run 0..8 in their own numbering; 1 here is a state change, while 1 in the status
     * group is LKSTS_REGISTER.
     */
    public static final int
            SSUDP_EVENT_HOST_OFFLINE		= 0; //主机断开	链接
    public static final int
            SSUDP_EVENT_LINK_STS_CHANGE 	= 1; //链接状态变化
    public static final int
            SSUDP_EVENT_ACCETP_CS		 	= 2; //接收服务器主动链接
    public static final int
            SSUDP_EVENT_REMOTE_CS_CLOSE 	= 3; //远程服务器断开
    public static final int
            SSUDP_EVENT_CS_CLOSE		 	= 4; //服务器断开
    public static final int
            SSUDP_EVENT_SSUDP_VER_ERROR		= 5; //VLINK版本出错
    public static final int
            SSUDP_EVENT_CONNECT_FULL		= 6; //主机服务器链接已满
    public static final int
            SSUDP_EVENT_CONNECT_ERROR		= 7; //IP链接地址错误
    public static final int
            SSUDP_EVENT_CONNECT_PWD_ERROR	= 8; //主机密码错误


    /*****************************************************
     *   Connect
     ******************************************************/
    public static final byte		TAGID_UNKNOW	             = 0;			//未知
    public static final byte		TAGID_CONNECT_UUID           = 1;			//内容UUID
    public static final byte		TAGID_CONNECT_UUIDACK        = 2;			//内容UUID
    public static final byte		TAGID_TOKEN_SYNC             = 0x13;		//TOKEN
    public static final byte		TAGID_TOKEN_SYNCACK          = 0x14;		//TOKEN

    /**
     * Each request is followed by its answer at the next value, e.g. 0x15 and then 0x16.
     */
    public static final byte		TAGID_CMD_REALVIDEO          = 0x15;		//实时视频
    public static final byte		TAGID_CMD_REALVIDEOACK       = 0x16;		//实时视频应答
    public static final byte		TAGID_CMD_STOP_REALVIDEO     = 0x17;		//停止实时视频
    public static final byte		TAGID_CMD_STOP_REALVIDEOACK  = 0x18;		//停止实时视频

    /**
     * Start and stop for voice and playback are interleaved across 0x19..0x1c instead of being
     * paired.
     */
    public static final byte		TAGID_CMD_START_VOICE        = 0x19;		//开始语音对讲
    public static final byte		TAGID_CMD_START_PLAYBACK     = 0x1a;		//开始回放
    public static final byte		TAGID_CMD_STOP_VOICE         = 0x1b;		//停止语音对讲
    public static final byte		TAGID_CMD_STOP_PLAYBACK      = 0x1c;		//停止回放
    public static final byte		TAGID_CMD_MOTOR              = 0x1d;		//摇头机控制
    public static final byte		TAGID_CMD_UPDATE_ALARMCFG    = 0x1e;		//更新布防
    public static final byte		TAGID_CMD_UPDATE_ALARMCFG_ACK= 0x1f;		//更新布防应答
    public static final byte		TAGID_CMD_UPDATE_ALARMCFG_ERR= 0x20;		//更新布防应答错误

    /**
     * Media data tags sit below the command range, from 0x0d up to 0x12.
     */
    public static final byte		TAGID_DATA_AUDIO             = 0x11;		//双向音频数据
    public static final byte		TAGID_VIDEO                  = 0x10;		//实时视频数据
    public static final byte		TAGID_VIDEO_FRAME            = 0x0f;		//实时视频帧数据通知
    public static final byte		TAGID_VIDEO_JUNK             = 0x12;		//传输发送、回放暂停是发送空数据帧
    public static final byte		TAGID_VIDEO_KEYFRAME         = 0x0e;		//关键帧数据通知
    public static final byte		TAGID_VIDEO_DUMMYFRAME       = 0x0d;		//DUMMMYFRAME

    /*****************************************************
     *   升级相关定义
     ******************************************************/
    public static final byte       TAGID_UPDATE_APP_START       = 0x70;		//升级开始
    /**
     * Upgrade tags run consecutively from 0x70 to 0x74.
     */
    public static final byte       TAGID_UPDATE_APP_DATA        = 0x71;		//升级数据
    public static final byte       TAGID_UPDATE_APP_ERR         = 0x72;		//升级错误
    public static final byte       TAGID_UPDATE_APP_RECV_OK     = 0x73;		//升级数据接收成功
    public static final byte       TAGID_UPDATE_APP_UPDATE_OK   = 0x74;		//升级成功

    /*****************************************************
     *   发起服务的定义
     ******************************************************/
    public static final byte      TAGID_TRANSMIT               = (byte)0x80;	//MODEL穿透缺省值
    /**
     * Values above 0x7F need the cast and are stored negative: 0x90 is -112 and 0x92 is -110. A
     * byte read as an unsigned int (0..255) matches them only after masking with & 0xFF.
     */
    public static final byte      TAGID_JSON                   = (byte)0x90;	//JSON值
    public static final byte      TAGID_VFTPJSON               = (byte)0x91;	//VFTP的JSON值
    public static final byte      TAGID_VFTPBIN                = (byte)0x92;	//VFTP的二进制值

    /**
     * 0x50 and 0x60 fit in a byte, so the cast leaves them unchanged.
     */
    public static final byte      TAGID_MEDIASTREAM            = (byte)0x50;	//STREAM
    public static final byte      TAGID_NOTIFY                 = (byte)0x60;	//PPPP通知
    /**
     * Same value 0x10 as TAGID_VIDEO, so the value alone cannot tell the two apart.
     */
    public static final byte		TAGID_NOTIFY_LENS            = (byte)0x10;	//镜头事件通知

    /**
     * Negative means the stream paused, zero means nothing arrived, and positive values say what
     * kind of content arrived.
     */
    public static final int		STREAM_NO		=   0;	//无数据
    public static final int		STREAM_DISCONNECT = -1;	//码流暂停
    public static final int		STREAM_FRAME	=   1;	//帧通知
    public static final int		STREAM_DATA		=   2;	//码流数据

    //vstream的类型表
    public static final int		STREAM_NORMAL	=   0;	//普通帧
    public static final int		STREAM_HEADER	=   1;	//起始帧
    public static final int		STREAM_KEYFRAME	=   2;	//关键帧


    /*****************************************************
     *   JSON TAG
     ******************************************************/
    public static final byte		TAGID_FTP_LS             = 0x29;
    /**
     * Directory-listing tags run consecutively from 0x29 to 0x2d.
     */
    public static final byte		TAGID_FTP_LS_ACK         = 0x2a;
    public static final byte		TAGID_FTP_LS_ACK_PATH_ERR= 0x2b;	//目录错误
    public static final byte		TAGID_FTP_LS_ACK_NOPATH  = 0x2c;	//目录不存在
    public static final byte		TAGID_FTP_LS_ACK_COMPLETE= 0x2d;	//完成

    public static final byte		TAGID_FTP_FILEOP        = 0x2e;	//文件操作
    public static final byte		TAGID_FTP_FILEOP_ACK_OK = 0x2f;	//文件操作应答
    /**
     * The error answer jumps to 0x42, outside the 0x2e..0x2f pair, and has the same value as
     * FTP_RESULT_ERR_NOFILE in the result group.
     */
    public static final byte		TAGID_FTP_FILEOP_ACK_ERR= 0x42;	//文件操作应答错误

    public static final byte		TAGID_FTP_DOWNLOAD      = 0x30;	//文件下载
    public static final byte		TAGID_FTP_DOWNLOAD_RESULT=0x31;	//下载结果通知
    public static final byte		TAGID_FTP_DOWNLOAD_DATA   =0x32;	//下载文件通知
    public static final byte		TAGID_FTP_DOWNLOAD_CANCEL =0x33;	//下载取消


    public static final byte		TAGID_FTP_UPLOAD        = 0x39;	//文件上传
    /**
     * The result tag 0x38 sits one below the upload request 0x39.
     */
    public static final byte		TAGID_FTP_UPLOAD_RESULT = 0x38;	//上传结果通知
    public static final byte		TAGID_FTP_UPLOAD_DATA   = 0x3a;	//上传的文件数据
    public static final byte		TAGID_FTP_UPLOAD_COMPLETE = 0x3b;//上传成功
    public static final byte		TAGID_FTP_UPLOAD_CANCEL   = 0x3c;//上传取消

    //FTP结果
    public static final byte		FTP_RESULT_COMPLETE       = 1;	//完成
    /**
     * Non-error results use 1..4 and errors use 0x41..0x4a, so the two ranges never overlap.
     */
    public static final byte		FTP_RESULT_FILEDATA       = 2;	//文件数据
    public static final byte		FTP_RESULT_READY          = 3;	//就绪
    public static final byte		FTP_RESULT_FILEINFO       = 4;	//文件信息
    public static final byte		FTP_RESULT_ERR_PATH       = 0x41;	//路径错误
    public static final byte		FTP_RESULT_ERR_NOFILE     = 0x42;	//文件不存在
    public static final byte		FTP_RESULT_ERR_READ       = 0x43;	//读取错误
    public static final byte		FTP_RESULT_ERR_UNKNOW     = 0x44;	//未知错误
    public static final byte		FTP_RESULT_ERR_CANCEL     = 0x45;	//已取消
    public static final byte		FTP_RESULT_ERR_BUSY       = 0x46;	//忙
    public static final byte		FTP_RESULT_ERR_EXIST      = 0x47;	//已存在
    public static final byte		FTP_RESULT_ERR_CREATE_FILE= 0x48;	//创建文件错误
    public static final byte		FTP_RESULT_ERR_WRITE_FILE = 0x49;	//写文件错误
    public static final byte		FTP_RESULT_ERR_IDLE       = 0x4a;	//空闲

    public static final int		MSG_NOTIFY_INFO       = 0x01;	//通用通知消息
    public static final int		MSG_NOTIFY_SUBDEV     = 0x02;	//推送的子LIST
    /**
     * An int, so 0xf0 stays 240 and has none of the sign issue of the byte tags.
     */
    public static final int		MSG_NOTIFY_PUSH       = 0xf0;	//推送消息


    /**
     * The IVS tags follow directly after TAGID_NOTIFY at 0x60.
     */
    public static final byte		TAGID_IVS_REGION        = 0x61;	//IVS区域
    public static final byte		TAGID_IVS_REGION_ALARM  = 0x62;	//IVS区域报警

    //UDP通道
    public static final int		UDP_CHANNEL_AUDIO       = 0;	//音频通道
    public static final int		UDP_CHANNEL_MOTER_CTRL  = 1;	//电机控制通道

    //语音编码类型
    public static final int		VOIP_CODEC_TYPE_PCM     = 1;
    /**
     * Codec numbering starts at 1, so no codec here has the value 0.
     */
    public static final int		VOIP_CODEC_TYPE_ILBC    = 2;
    public static final int		VOIP_CODEC_TYPE_ADPCM4  = 3;
    public static final int		VOIP_CODEC_TYPE_ADPCM2  = 4;
}
