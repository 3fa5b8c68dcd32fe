/*
 * Turns timestamps into relative Chinese labels. isYeaterday classifies a date against the
 * midnight that begins currDate's day. timeLogic labels the elapsed time in seconds, minutes,
 * hours, yesterday or the day before. friendlyTime uses timeLogic for times after today's midnight
 * and counts whole days back otherwise.
 */
package cn.solrafen.application.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    public static int isYeaterday(Date date, Date currDate) throws ParseException {
        if (currDate == null) {
            currDate = new Date();
        }
        // Formatting and then parsing with a date-only pattern truncates currDate to local
        // midnight. The method returns 0 for dates at or after that midnight (including future
        // ones), -1 for dates up to and including 24 hours before it, and -2 for anything earlier.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String curDate2Str = sdf.format(currDate);
        Date curDate2 = sdf.parse(curDate2Str);
        if (curDate2.getTime() - date.getTime() > 0 && curDate2.getTime() - date.getTime() <= 24 * 60 * 60 * 1000) {
            // 昨天
            return -1;
        } else if (curDate2.getTime() - date.getTime() <= 0) {
            // 今天
            return 0;
        } else {// before yesterday
            return -2;
        }
    }
    /**
     * Elapsed time is cut down to whole seconds. For example, 90 s gives "1分钟前" and 7200 s gives
     * "2小时前". Zero or negative elapsed time, and three days or more, return "".
     */
    public static String timeLogic(long endTime){
        Calendar cal = Calendar.getInstance();
        long cTime=cal.getTimeInMillis();//当前时间
        long alreadyTime=(cTime-endTime)/1000;//上次留言发表过去的时间
        StringBuffer sb=new StringBuffer();
        if(alreadyTime>0 && alreadyTime<60){//多少秒前
            sb.append(alreadyTime+"秒前");
            return sb.toString();
        }
        if(alreadyTime>=60 && alreadyTime<3600){//多少分钟前
            sb.append(alreadyTime/60+"分钟前");
            return sb.toString();
        }
        if(alreadyTime>=3600 && alreadyTime<(3600*24)){//多少小时前
            sb.append(alreadyTime/3600+"小时前");
            return sb.toString();
        }
        if(alreadyTime>=(3600*24) && alreadyTime<(3600*24*2)){//昨天
            sb.append("昨天");
            return sb.toString();
        }
        if(alreadyTime>=(3600*24*2) && alreadyTime<(3600*24*3)){//前天
            sb.append("前天");
            return sb.toString();
        }
        if(alreadyTime>=3600*24*3){
        	return "";
        }
        return "";
    }
    public static String friendlyTime(long time) throws ParseException{
        Calendar cal = Calendar.getInstance();
        int year=cal.get(Calendar.YEAR);
        int month=cal.get(Calendar.MONTH)+1;
        int day=cal.get(Calendar.DAY_OF_MONTH);
        // Month and day are not zero-padded; SimpleDateFormat's numeric parsing still accepts
        // them, yielding today's local midnight.
        String temp=String.format("%d-%d-%d", year,month,day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date temDate=sdf.parse(temp);
        long currentDay=temDate.getTime();
        // A time exactly at midnight counts as an earlier day, not today.
        if(time>currentDay){
            //今天
            return timeLogic(time);
        }else{
        	int aDay=1;
            //x天前
            for(long t=currentDay-24*60*60*1000;time<t;t-=24*60*60*1000){
            	aDay++;
            }
            return (aDay==1)?"昨天":(aDay==2)?"前天":(aDay+"天前");
        }
    }
}
