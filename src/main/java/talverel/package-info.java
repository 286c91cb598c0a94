/**
 * 统一文件访问.
 * <p>
 * {@link talverel.LFSFile} 以URL指定远程文件服务器上的文件，URL格式如下：
 * </p>
 * <pre>
 * [本地IP@]tcp://远程IP[:端口]/路径
 * </pre>
 * <ul>
 * <li>本地IP：可选，连接绑定的本地地址，e.g., <code>127.0.0.1@tcp://...</code>。
 * <li>tcp://：仅支持TCP，其他协议抛出 {@link talverel.LFSFile#LFSERR_INVALID_PATH_NAME}。
 * <li>远程IP：文件服务器地址。
 * <li>端口：可选，缺省或超出 1~65535 时为135。
 * <li>路径：服务器上的文件路径，不可缺省，e.g., <code>/dir/a.txt</code>。
 * </ul>
 * <p>
 * 整个URL(包括路径)解析前转换为小写。
 * </p>
 */
package talverel;
