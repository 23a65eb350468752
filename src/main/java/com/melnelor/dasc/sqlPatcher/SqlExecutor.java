/*
 * Reads the command-line options into a connection url, user name, password and script path, takes
 * the platform from the url, and passes them all to SqlScriptExecutor, whose dataInit runs the
 * patch scripts. No arguments, an unknown option, an option without a value, or a url without a
 * platform field prints the usage text instead.
 */
package com.melnelor.dasc.sqlPatcher;

public class SqlExecutor {
    public static void main(String[] args) {
        if(args == null || args.length <= 0){
            help();
            return;
        }

        int i = 0;
        String url = "";
        String name = "";
        String pass = "";
        String path = ".";
        try{
            while(i < args.length){
                switch (args[i]) {
                    case "-u":
                        // getOptionValue gets the option's own index through the post-increment
                        // and reads the token after it. The i++ below then steps past that value,
                        // so for -u X -n Y, i goes from 0 to 2 and lands on -n.
                        url = getOptionValue(args, i++);
                        break;
                    case "-n":
                        name = getOptionValue(args, i++);
                        break;
                    case "-p":
                        pass = getOptionValue(args, i++);
                        break;
                    case "-h":
                        path = getOptionValue(args, i++);
                        break;
                    // A bare value or any other unknown token stops the run with the usage text
                    // and no stack trace.
                    default:
                        help();
                        return;
                }
                i++;
            }
            String platform = determinePlatform(url);

            SqlScriptExecutor sqlScriptExecutor = new SqlScriptExecutor(url, name, pass, platform, path);
            sqlScriptExecutor.dataInit();
        }catch(IllegalArgumentException e){
            // Reached when a value is missing or the url yields no platform; the stack trace is
            // printed before the usage text.
            e.printStackTrace();
            help();
        }
    }

    /**
     * Returns the second colon-separated field, with the Dameng driver's "dm" named dameng; to pick
     * a driver and match script names it must come out mysql, oracle or dameng.
     */
    private static String determinePlatform(String url) {
        // url类似 jdbc:oracle:thin:@host:1521/orcl
        String[] fields = url.split(":");
        // Without a second field, as when -u is left out, the url is taken as missing.
        if(fields.length < 2){
            throw new IllegalArgumentException();
        }
        String platform = fields[1];
        return "dm".equals(platform) ? "dameng" : platform;
    }

    /**
     * Throws when the option is the last token or the next token starts with '-', so a value
     * beginning with a dash counts as missing.
     */
    private static String getOptionValue(String[] args, int idx) {
        if(idx+1>= args.length){
            throw new IllegalArgumentException();
        }
        String ret = args[idx+1];
        if(ret.startsWith("-")){
            throw new IllegalArgumentException();
        }
        return ret;
    }

    private static void help() {
        System.out.println(
            "参数错误\n"
            +"使用帮助：-u url -n username -p password -h path\n"
            +"\t-u url：数据库连接url，必填\n"
            +"\t-n username：数据库登录名，必填\n"
            +"\t-p password：数据库登录密码，必填\n"
            +"\t-h path：脚本存放路径，可选，可以是目录或者指定一个脚本文件，默认值为当前目录"
        );
    }
}
