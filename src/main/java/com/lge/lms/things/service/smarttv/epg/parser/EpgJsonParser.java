package com.lge.lms.things.service.smarttv.epg.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.util.JsonHelper;

import java.util.Hashtable;

/**
 * Turns an EPG response into a Program and a Schedule and hands both to the callback together.
 * Each item field is copied only when its key is present and not null, so absent keys leave the
 * item's default null.
 */
public class EpgJsonParser {
    private static final String TAG = "EpgJsonParser";

    /**
     * Receives the parsed result. It is called once per successful parse, with the same requestId
     * the caller passed in.
     */
    public interface IEpgJsonParser {
        public void onCompletedData(String requestId, Program program, Schedule schedule);
    }

    /**
     * Parses one object that holds both the program part and the schedule part. If any argument is
     * null it returns without calling the callback.
     */
    public static void parsingData(String requestId, JsonObject object, IEpgJsonParser parser) {
        if (requestId == null || object == null || parser == null) {
            return;
        }

        Program program = new Program();
        // pgmCount stays -1 when the key is missing, which tells "not sent" apart from 0.
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and that ends the
        // whole parse before the callback runs.
        if (!JsonHelper.isNull(object, "pgmCount")) {
            program.pgmCount = Integer.parseInt(JsonHelper.getString(object, "pgmCount"));
            // The map is created only for a positive count. With a count of 0 or a missing count,
            // programList stays null and every parsed item below is dropped.
            if (program.pgmCount > 0) {
                program.programList = new Hashtable<>();
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "parsingData pgmCount: " + program.pgmCount);
        }

        JsonArray programListArr = JsonHelper.getJsonArray(object, "programList");
        if (programListArr != null) {
            for (JsonElement element : programListArr) {
                if (element == null) {
                    continue;
                }

                // getAsJsonObject throws IllegalStateException for an array element that is not a
                // JSON object, so one such element aborts the whole parse.
                Program.Item item = new Program.Item();
                if (!JsonHelper.isNull(element.getAsJsonObject(), "dbAction")) {
                    item.dbAction = JsonHelper.getString(element.getAsJsonObject(), "dbAction");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "contentId")) {
                    item.contentId = JsonHelper.getString(element.getAsJsonObject(), "contentId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "pgmGrId")) {
                    item.pgmGrId = JsonHelper.getString(element.getAsJsonObject(), "pgmGrId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "summary")) {
                    item.summary = JsonHelper.getString(element.getAsJsonObject(), "summary");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "pgmImgUrl")) {
                    item.pgmImgUrl = JsonHelper.getString(element.getAsJsonObject(), "pgmImgUrl");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "realEpsdNo")) {
                    item.realEpsdNo = JsonHelper.getString(element.getAsJsonObject(), "realEpsdNo");
                }

                // Items are keyed by contentId, so a later item with the same contentId replaces
                // the earlier one. For example, three entries sharing one contentId leave one map
                // entry. Hashtable accepts no null key, so an item without contentId makes put
                // throw NullPointerException.
                if (program.programList != null) {
                    program.programList.put(item.contentId, item);
                }

            }
        }

        Schedule schedule = new Schedule();
        // Same rules as pgmCount: -1 means the key is absent, and the map exists only for a count
        // above 0.
        if (!JsonHelper.isNull(object, "schCount")) {
            schedule.schCount = Integer.parseInt(JsonHelper.getString(object, "schCount"));
            if (schedule.schCount > 0) {
                schedule.scheduleList = new Hashtable<>();
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "parsingData schCount: " + schedule.schCount);
        }

        JsonArray scheduleListArr = JsonHelper.getJsonArray(object, "scheduleList");
        if (scheduleListArr != null) {
            for (JsonElement element : scheduleListArr) {
                if (element == null) {
                    continue;
                }

                // Schedule items read more fields than program items. seqNo, the *Long times and
                // the flag fields are not filled here and stay at their defaults.
                Schedule.Item item = new Schedule.Item();
                if (!JsonHelper.isNull(element.getAsJsonObject(), "dbAction")) {
                    item.dbAction = JsonHelper.getString(element.getAsJsonObject(), "dbAction");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdId")) {
                    item.schdId = JsonHelper.getString(element.getAsJsonObject(), "schdId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "contentId")) {
                    item.contentId = JsonHelper.getString(element.getAsJsonObject(), "contentId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "chanCode")) {
                    item.chanCode = JsonHelper.getString(element.getAsJsonObject(), "chanCode");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "strtTime")) {
                    item.strtTime = JsonHelper.getString(element.getAsJsonObject(), "strtTime");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "endTime")) {
                    item.endTime = JsonHelper.getString(element.getAsJsonObject(), "endTime");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdPgmTtl")) {
                    item.schdPgmTtl = JsonHelper.getString(element.getAsJsonObject(), "schdPgmTtl");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdSubTtl")) {
                    item.schdSubTtl = JsonHelper.getString(element.getAsJsonObject(), "schdSubTtl");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdAdultClassCode")) {
                    item.schdAdultClassCode = JsonHelper.getString(element.getAsJsonObject(), "schdAdultClassCode");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdAgeGrdCode")) {
                    item.schdAgeGrdCode = JsonHelper.getString(element.getAsJsonObject(), "schdAgeGrdCode");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "pgmGrId")) {
                    item.pgmGrId = JsonHelper.getString(element.getAsJsonObject(), "pgmGrId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "genreCode")) {
                    item.genreCode = JsonHelper.getString(element.getAsJsonObject(), "genreCode");
                }

                // Keyed by schdId: a duplicate schdId overwrites the earlier entry, and a missing
                // schdId (null key) makes Hashtable.put throw.
                if (schedule.scheduleList != null) {
                    schedule.scheduleList.put(item.schdId, item);
                }
            }
        }

        // The callback runs only after both parts are fully parsed, so a parse error in either
        // part means no callback at all.
        if (parser != null) {
            parser.onCompletedData(requestId, program, schedule);
        }
    }

    /**
     * Reads a single schedule entry whose fields sit directly on scheduleJson, not inside a
     * scheduleList array. schCount is still parsed with Integer.parseInt, so a non-numeric value
     * throws here.
     */
    public static void parsingScheduleList(String requestId, JsonObject scheduleJson, IEpgJsonParser parser) {
        if (requestId == null || scheduleJson == null || parser == null) {
            return;
        }

        Schedule schedule = new Schedule();
        if (!JsonHelper.isNull(scheduleJson, "schCount")) {
            schedule.schCount = Integer.parseInt(JsonHelper.getString(scheduleJson, "schCount"));
        }

        // Only the fields listed below are copied. contentId, schdSubTtl, schdAdultClassCode and
        // genreCode are not read in this path.
        Schedule.Item item = new Schedule.Item();
        if (!JsonHelper.isNull(scheduleJson, "dbAction")) {
            item.dbAction = JsonHelper.getString(scheduleJson, "dbAction");
        }
        if (!JsonHelper.isNull(scheduleJson, "schdId")) {
            item.schdId = JsonHelper.getString(scheduleJson, "schdId");
        }
        if (!JsonHelper.isNull(scheduleJson, "chanCode")) {
            item.chanCode = JsonHelper.getString(scheduleJson, "chanCode");
        }
        if (!JsonHelper.isNull(scheduleJson, "strtTime")) {
            item.strtTime = JsonHelper.getString(scheduleJson, "strtTime");
        }
        if (!JsonHelper.isNull(scheduleJson, "endTime")) {
            item.endTime = JsonHelper.getString(scheduleJson, "endTime");
        }
        if (!JsonHelper.isNull(scheduleJson, "schdPgmTtl")) {
            item.schdPgmTtl = JsonHelper.getString(scheduleJson, "schdPgmTtl");
        }
        if (!JsonHelper.isNull(scheduleJson, "schdAgeGrdCode")) {
            item.schdAgeGrdCode = JsonHelper.getString(scheduleJson, "schdAgeGrdCode");
        }
        if (!JsonHelper.isNull(scheduleJson, "pgmGrId")) {
            item.pgmGrId = JsonHelper.getString(scheduleJson, "pgmGrId");
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "parsingScheduleList "
                    + " schCount: " + schedule.schCount
                    + ", dbAction: " + item.dbAction
                    + ", schdId: " + item.schdId
                    + ", chanCode: " + item.chanCode
                    + ", strtTime: " + item.strtTime
                    + ", endTime: " + item.endTime
                    + ", schdPgmTtl: " + item.schdPgmTtl
                    + ", pgmGrId: " + item.pgmGrId);
        }

        schedule.scheduleList = new Hashtable<>();
        if (item.schdId != null) {
            schedule.scheduleList.put(item.schdId, item);
        }
        parser.onCompletedData(requestId, new Program(), schedule);
    }

    /**
     * Same parsing as the single-object form, but the program part and the schedule part come from
     * separate objects. All four arguments must be non-null, or it returns silently.
     */
    public static void parsingData(String requestId, JsonObject programJson, JsonObject scheduleJson, IEpgJsonParser parser) {
        if (requestId == null || programJson == null || scheduleJson == null || parser == null) {
            return;
        }

        Program program = new Program();

        // pgmCount is read from programJson only. A missing or non-positive count leaves
        // programList null, and the items in programArr are then not kept.
        if (!JsonHelper.isNull(programJson, "pgmCount")) {
            program.pgmCount = Integer.parseInt(JsonHelper.getString(programJson, "pgmCount"));
            if (program.pgmCount > 0) {
                program.programList = new Hashtable<>();
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "parsingData "
                    + " pgmCount: " + program.pgmCount);
        }

        JsonArray programArr = JsonHelper.getJsonArray(programJson, "programList");
        if (programArr != null) {
            for (JsonElement element : programArr) {
                if (element == null) {
                    continue;
                }

                Program.Item item = new Program.Item();
                if (!JsonHelper.isNull(element.getAsJsonObject(), "dbAction")) {
                    item.dbAction = JsonHelper.getString(element.getAsJsonObject(), "dbAction");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "contentId")) {
                    item.contentId = JsonHelper.getString(element.getAsJsonObject(), "contentId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "pgmGrId")) {
                    item.pgmGrId = JsonHelper.getString(element.getAsJsonObject(), "pgmGrId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "summary")) {
                    item.summary = JsonHelper.getString(element.getAsJsonObject(), "summary");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "pgmImgUrl")) {
                    item.pgmImgUrl = JsonHelper.getString(element.getAsJsonObject(), "pgmImgUrl");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "realEpsdNo")) {
                    item.realEpsdNo = JsonHelper.getString(element.getAsJsonObject(), "realEpsdNo");
                }

                if (program.programList != null) {
                    program.programList.put(item.contentId, item);
                }

            }
        }

        // The schedule count and list come from scheduleJson only. They do not depend on the
        // program part parsed above.
        Schedule schedule = new Schedule();

        if (!JsonHelper.isNull(scheduleJson, "schCount")) {
            schedule.schCount = Integer.parseInt(JsonHelper.getString(scheduleJson, "schCount"));
            if (schedule.schCount > 0) {
                schedule.scheduleList = new Hashtable<>();
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "parsingData "
                    + " schCount: " + schedule.schCount);
        }

        JsonArray scheduleArr = JsonHelper.getJsonArray(scheduleJson, "scheduleList");
        if (scheduleArr != null) {
            for (JsonElement element : scheduleArr) {
                if (element == null) {
                    continue;
                }

                // Unlike the single-object form, this path does not read genreCode, so it stays
                // null here.
                Schedule.Item item = new Schedule.Item();
                if (!JsonHelper.isNull(element.getAsJsonObject(), "dbAction")) {
                    item.dbAction = JsonHelper.getString(element.getAsJsonObject(), "dbAction");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdId")) {
                    item.schdId = JsonHelper.getString(element.getAsJsonObject(), "schdId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "contentId")) {
                    item.contentId = JsonHelper.getString(element.getAsJsonObject(), "contentId");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "chanCode")) {
                    item.chanCode = JsonHelper.getString(element.getAsJsonObject(), "chanCode");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "strtTime")) {
                    item.strtTime = JsonHelper.getString(element.getAsJsonObject(), "strtTime");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "endTime")) {
                    item.endTime = JsonHelper.getString(element.getAsJsonObject(), "endTime");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdPgmTtl")) {
                    item.schdPgmTtl = JsonHelper.getString(element.getAsJsonObject(), "schdPgmTtl");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdSubTtl")) {
                    item.schdSubTtl = JsonHelper.getString(element.getAsJsonObject(), "schdSubTtl");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdAdultClassCode")) {
                    item.schdAdultClassCode = JsonHelper.getString(element.getAsJsonObject(), "schdAdultClassCode");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "schdAgeGrdCode")) {
                    item.schdAgeGrdCode = JsonHelper.getString(element.getAsJsonObject(), "schdAgeGrdCode");
                }
                if (!JsonHelper.isNull(element.getAsJsonObject(), "pgmGrId")) {
                    item.pgmGrId = JsonHelper.getString(element.getAsJsonObject(), "pgmGrId");
                }

                if (schedule.scheduleList != null) {
                    schedule.scheduleList.put(item.schdId, item);
                }
            }
        }

        // Program and schedule are delivered together under one requestId, after both loops
        // finish.
        if (parser != null) {
            parser.onCompletedData(requestId, program, schedule);
        }

    }

    /**
     * Parsed program data. pgmCount is -1 until a count is read. programList is null unless that
     * count is positive, and is keyed by Item.contentId.
     */
    public static class Program {
        public int pgmCount = -1;
        public Hashtable<String, Item> programList = null;

        /**
         * Only dbAction, contentId, pgmGrId, summary, pgmImgUrl and realEpsdNo are filled by this
         * parser. Every other field keeps its null default.
         */
        public static class Item { // "programList"
            public String dbAction = null;              // "dbAction", C: create, U: update, D: delete
            public String contentId = null;             // "contentId", 프로그램 고유 ID
            public String seqNo = null;                 // "seqNo", 처리 SEQ
            public String pgmGrId = null;               // "pgmGrId", 프로그램 그룹 ID
            public String connectorId = null;
            public String serId = null;
            public String serNo = null;
            public String seasonId = null;
            public String seasonNo = null;
            public String pgmType = null;               // "pgmType": "OR"
            public String realEpsdNo = null;            // "realEpsdNo": "0"
            public String summary = null;               // "summary": "", 프로그램 요약정보
            public String pgmImgUrl = null;             // "pgmImgUrl", 프로그램 이미지 URL
            public String pgmImgUrlName = null;         // "pgmImgUrlName": ""
            public String orgGenreType = null;          // "orgGenreType": "PGC",
            public String orgGenreCode = null;          // "orgGenreCode": "MV",
            public String oGenreCode = null;            // "oGenreCode": "MV",
            public String oGenreType = null;            // "oGenreType": "PGC",
            public String subGenreType = null;          // "subGenreType": "PGC",
            public String subGenreCode = null;          // "subGenreCode": "PGC-SG-M-089", 장르 코드
            public String makeCom = null;               // "makeCom": "", 제작사
            public String makeCntry = null;             // "makeCntry": "", 제작국가
            public String makeYear = null;              // "makeYear": "0", 제작년도
            public String usrPplrSt = null;             // "usrPplrSt": "0", 시청자 등급
            public String pplrSt = null;                // "pplrSt": "0", 프로그램 등급
            public String audLang = null;               // "audLang": "", 음성언어
            public String dataLang = null;              // "dataLang": "",
            public String audQlty = null;               // "audQlty": "", 음질
            public String genreImgUrl = null;           // "genreImgUrl", 장르 이미지(포스터)
            public String vodFlag = null;               // "vodFlag": "N", 다시보기 서비스 유무(N: N/A), 1:주, 2:월, 3:년, 9:기타
            public String pgmImgSize = null;            // "pgmImgSize": "36561", 프로그램 이미지 사이즈
            public String genreImgSize = null;          // "genreImgSize": "36561", 장르 이미지 사이즈
            public String lgGenreCode2 = null;          // "lgGenreCode2": "PGC-SG-M-089",
            public String lgGenreName2 = null;          // "lgGenreName2": "", 한글로 번역된 장르
            public String programLock = null;           // "programLock": "N",  해지된 상품이라 가입이 불가능하나 노출은 하고 상세화면 및 바로재생 버튼 비활성/블라인드(N:N/A, Y: 비활성/블라인드)
            public String castingFlag = null;           // "castingFlag": "N",  다른 단말로 캐스팅 가능여부(N: N/A 홈 동글로만 재생 가능하며 Y: N/A 홈 동글 및 다른 단말로 캐스팅 가능
        }
    }

    /**
     * Parsed schedule data. schCount is -1 until a count is read. scheduleList is null unless that
     * count is positive, and is keyed by Item.schdId.
     */
    public static class Schedule {
        public int schCount = -1;

        public Hashtable<String, Item> scheduleList = null;

        public static class Item { // "scheduleList"
            public String dbAction = null;              // "dbAction": "C", C: create, U: update, D: delete
            public String schdId = null;                // "schdId", 프로그램 편성 고유 ID
            public String contentId = null;             // "contentId", 프로그램 고유 ID
            public String seqNo = null;                 // "seqNo": "0", 처리 SEQ
            public String chanCode = null;              // "chanCode", 채널코드
            public String strtTime = null;              // "strtTime": "201812141300", 시작시간
            /**
             * The parser never sets this field, so it stays -1. strtTime keeps the raw string, for
             * example "201812141300".
             */
            public long strtTimeLong = -1;              // 시작시간
            public String endTime = null;               // "endTime": "201812141400", 종료시간
            /**
             * Never set by the parser, so it stays -1. Only the raw endTime string is filled.
             */
            public long endTimeLong = -1;               // 종료시간
            public String schdSummary = null;           // "schdSummary", 요약
            public String timeType = null;              // "timeType": "P",  Q: 신청 후 변경, P: 신청 후 편성표의 시간 변경
            public String schdPgmTtl = null;            // "schdPgmTtl", 프로그램명
            public String schdSubTtl = null;            // "schdSubTtl": "",  서브타이틀
            public String rebrdcstFlag = null;          // "rebrdcstFlag": "",  재방송 여부(Y/N)
            public String capFlag = null;               // "capFlag": "",  CAPTION 지원 여부(Y/N)
            public String liveFlag = null;              // "liveFlag": "",  LIVE 여부(Y/N)
            public String dataBrdcstFlag = null;        // "dataBrdcstFlag": "",
            public String scExplnBrdcstFlag = null;     // "scExplnBrdcstFlag": "",  장면 해설 방송 여부(Y/N)
            public String scQualityGbn = null;          // "scQualityGbn": "",  SC품질(HD: HD, HD_3D: HD3D)
            public String signBrdcstFlag = null;        // "signBrdcstFlag": "",  수어방송 포함 여부(Y/N)
            public String voiceMultiBrdcstCount = null; // "voiceMultiBrdcstCount": "", 음성중첩방송횟수
            public String threeDFlag = null;            // "threeDFlag": "", 3D여부
            public String schdAdultClassCode = null;    // "schdAdultClassCode": "3",  성인 정보, 2: 성인 비 무삭제, 3: 19세 미만 시청/시청가, 4:성인 전용 채널(Adult), 5: 심의검토중
            public String schdAgeGrdCode = null;        // "schdAgeGrdCode": "0",   연령등급 정보(0: 전체이용가 1:7세이상, 2:12세이상 3:15세이상,  4:19세이상)
            public String pgmGrId = null;               // "pgmGrId", 프로그램 그룹 ID
            public String genreCode = null;             // "genreCode": "PGC-SG-M-089", 장르 코드
            public String realEpsdNo = null;            // "realEpsdNo": 0 프로그램 회차 NO

        }
    }
}
