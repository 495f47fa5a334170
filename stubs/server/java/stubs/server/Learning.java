// Stand-in for the app's API server: catalogue, English and maths exercises, recorded results and the reports made from them.
package stubs.server;

import com.google.gson.*;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.ApiServer.*;

final class Learning {
  private Learning() {}

  /** semanticType names; the app's exercise factories switch on these. */
  static final List<String> TYPES = Arrays.asList("MAKE_SENTENCE", "MAKE_WORD", "DRAG_IMAGE", "WORD_SELECT",
      "IMAGE_SELECT", "SPEAK_WORD", "SPEAK_IMAGE");
  static final List<String> PROMPTS = Arrays.asList("Complete the sentence", "Spell the word %s",
      "Drag each picture to its word", "Find the word %s", "Tap the picture of the %s", "Say the word %s",
      "Look at the picture and say what it is");

  static State.Child kid(State s, Req r, String id) {
    State.Child c = s.children.get(toInt(id));
    if (c == null || c.parentId != r.acct.id) throw fail(404, "Child not found");
    return c;
  }

  static int toInt(String v) {
    try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return -1; }
  }

  // catalogue

  static Out categories(State s, Req r) {
    List<JsonElement> out = new ArrayList<>();
    for (JsonElement e : s.arr("categories")) {
      JsonObject c = e.getAsJsonObject();
      out.add(o("categoryId", intOf(c, "categoryId"), "name", text(c, "name_en"), "name_en", text(c, "name_en"),
          "name_hi", text(c, "name_hi"), "weight", intOf(c, "weight"), "categoryImageUrl", s.media + text(c, "icon")));
    }
    return ok(o("status", "success", "data", a(out)));
  }

  static Out titles(State s, Req r) {
    int cat = toInt(r.q("categoryId"));
    String lang = "hi".equals(r.q("lang")) ? "name_hi" : "name_en", at = text(s.seed, "createdAt");
    List<JsonElement> out = new ArrayList<>();
    for (JsonObject t : s.titles.values()) {
      if (cat != -1 && intOf(t, "categoryId") != cat) continue;
      out.add(o("id", intOf(t, "id"), "name", text(t, lang), "thumbnailPosterUrl", s.media + "title" + intOf(t, "id") + ".png",
          "age_group", text(t, "age_group"), "title_bg_color", text(t, "color"), "learning_objective", text(t, "objective"),
          "description", text(t, "description"), "created_at", at, "updated_at", at));
    }
    return ok(o("status", "success", "data", a(out)));
  }

  static Out episodes(State s, Req r) {
    int title = toInt(r.g(1));
    if (!s.titles.containsKey(title)) throw fail(404, "Show not found");
    String lang = "hi".equals(r.q("lang")) ? "name_hi" : "name_en", at = text(s.seed, "createdAt");
    List<JsonElement> out = new ArrayList<>();
    for (JsonObject e : s.episodes.values()) {
      if (intOf(e, "title") != title) continue;
      int id = intOf(e, "id");
      out.add(o("id", id, "name", text(e, "name_en"), "display_name", text(e, lang), "title_id", title,
          "thumbnail_url", s.media + "ep" + id + ".png", "video_url", s.media + text(e, "video"),
          "assesement_bg_url", s.media + "assessment_bg.png", "created_at", at, "updated_at", at,
          "html5_video_url", s.media + text(e, "video")));
    }
    return ok(o("status", "success", "data", a(out)));
  }

  static JsonObject topic(State s, JsonObject t, int count) {
    int id = intOf(t, "topic_id");
    return o("topic_id", id, "course_id", intOf(t, "course_id"), "title", text(t, "title"), "objective", text(t, "objective"),
        "type", text(t, "type"), "thumbnail_url", s.media + "topic" + id + ".png", "activities_count", count);
  }

  static List<JsonObject> acts(State s, String key, int id) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject a : s.acts.values()) if (intOf(a, key) == id) out.add(a);
    return out;
  }

  static List<JsonObject> remaining(State s, State.Child c, int topic) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject a : acts(s, "topic", topic)) if (!s.correct(c.id, "en:" + intOf(a, "id"))) out.add(a);
    return out;
  }

  /** The practice topics of a category, each with the number of exercises this child has still to get right. */
  static Out childTopics(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    int cat = toInt(r.q("categoryId"));
    List<JsonElement> out = new ArrayList<>();
    for (JsonObject t : s.topics.values())
      if (cat == -1 || intOf(t, "categoryId") == cat) out.add(topic(s, t, remaining(s, c, intOf(t, "topic_id")).size()));
    return ok(o("status", "success", "message", "success", "data", o("english_topics", a(out))));
  }

  /** Topics of a category for an age group ("3", "3-4", "3 to 4 years": topics whose start age is in that range). */
  static Out topics(State s, Req r) {
    int cat = toInt(r.q("categoryId")), lo = -1, hi = -1;
    Matcher m = Pattern.compile("\\d+").matcher(r.q("ageGroup"));
    while (m.find()) { hi = Integer.parseInt(m.group()); if (lo == -1) lo = hi; }
    List<JsonElement> out = new ArrayList<>();
    for (JsonObject t : s.topics.values()) {
      int age = intOf(t, "age");
      if ((cat == -1 || intOf(t, "categoryId") == cat) && (lo == -1 || (age >= lo && age <= hi)))
        out.add(topic(s, t, acts(s, "topic", intOf(t, "topic_id")).size()));
    }
    return ok(o("status", "success", "message", "success", "data", o("english_topics", a(out))));
  }

  static JsonObject word(State s, int id) {
    JsonObject w = s.words.get(id);
    return word(s, id, text(w, "word"), text(w, "type"), text(w, "hi"));
  }

  static JsonObject word(State s, int id, String t, String type, String hi) {
    return o("wordId", id, "word", t, "wordType", type, "wordPriority", id, "isActive", true, "wordResourceId", id,
        "wordImgUrl", s.media + t + ".png", "wordAudioUrlEn", s.media + t + "_en.mp3", "wordAudioUrlEnHi", s.media + t + "_enhi.mp3",
        "wordSpellUrl", s.media + t + "_spell.mp3", "wordAudioUrlHi", s.media + t + "_hi.mp3", "wordEn", t, "wordHi", hi);
  }

  static Out words(State s, Req r) {
    Map<String, JsonArray> byType = new LinkedHashMap<>();
    for (JsonObject w : s.words.values())
      byType.computeIfAbsent(text(w, "type"), k -> new JsonArray()).add(o("word", text(w, "word"),
          "word_img_url", s.media + text(w, "word") + ".png", "word_level", text(w, "level")));
    List<JsonElement> out = new ArrayList<>();
    byType.forEach((type, list) -> out.add(o("type", type, "words", list)));
    return ok(o("data", a(out)));
  }

  /** Placement quiz: the seed's questions, each option a word with its picture and recordings. */
  static Out quiz(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    List<JsonElement> qs = new ArrayList<>();
    int i = 0;
    for (JsonElement e : s.arr("quiz")) {
      JsonObject q = e.getAsJsonObject();
      i++;
      JsonArray opts = new JsonArray();
      for (JsonElement id : q.getAsJsonArray("options")) {
        JsonObject w = word(s, id.getAsInt());
        opts.add(o("text", text(w, "word"), "image", text(w, "wordImgUrl"), "audio_en", text(w, "wordAudioUrlEn"),
            "audio_hi", text(w, "wordAudioUrlHi"), "is_correct_answer", String.valueOf(id.getAsInt() == intOf(q, "answer"))));
      }
      qs.add(o("question_id", i, "text_prompt", text(q, "prompt"), "text_prompt_hi", text(q, "prompt_hi"),
          "audio_promt_en", s.media + "quiz_" + i + "_en.mp3", "audio_prompt_hi", s.media + "quiz_" + i + "_hi.mp3", "options", opts));
    }
    return ok(o("child_id", c.id, "child_name", c.name, "questions", a(qs)));
  }

  // English exercises

  static String prompt(State s, JsonObject act) {
    String p = PROMPTS.get(TYPES.indexOf(text(act, "type")));
    return act.has("word") ? String.format(p, text(s.words.get(intOf(act, "word")), "word")) : p;
  }

  static JsonObject speech(State s) {
    JsonObject sp = s.seed.getAsJsonObject("speech"), out = new JsonObject();
    for (String lang : new String[] {"en", "hi"})
      out.add(lang, o("helpSpeeches", sp.get("help").deepCopy(), "onWrongSpeeches", sp.get("wrong").deepCopy(),
          "onCorrectSpeeches", sp.get("correct").deepCopy(), "lang", lang, "baseSpeechUrl", s.media + "speech/" + lang + "/"));
    return out;
  }

  /** One exercise as the app's ActivityResponse subclasses read it, with this child's progress on it. */
  static JsonObject activity(State s, JsonObject act, State.Child c, boolean practice) {
    int id = intOf(act, "id");
    String type = text(act, "type");
    boolean mid = !practice && "mid".equals(str(act, "at")), img = type.equals("DRAG_IMAGE") || type.equals("IMAGE_SELECT");
    int lesson = act.has("episode") ? intOf(act, "episode") : intOf(act, "topic"), i = 0;
    JsonArray opts = new JsonArray();
    if (act.has("options")) for (JsonElement e : act.getAsJsonArray("options")) {
      JsonObject w = e.getAsJsonPrimitive().isNumber() ? word(s, e.getAsInt()) : word(s, 0, e.getAsString(), "", "");
      w.addProperty("answerId", id * 10 + ++i);
      w.addProperty("option", img ? text(w, "wordImgUrl") : text(w, "word"));
      w.addProperty("optionText", text(w, "word"));
      w.addProperty("optionType", img ? "IMG" : "TEXT");
      opts.add(w);
    }
    State.Res res = s.res(c.id, "en:" + id);
    String p = prompt(s, act);
    return o("activityId", id, "semanticType", type, "semanticTypeId", TYPES.indexOf(type) + 1, "title", p, "summary", p,
        "questionPrompt", p, "showWordImg", true, "pauseVideo", mid, "position", practice ? "PRACTICE" : mid ? "MID" : "END",
        "displayTime", mid ? intOf(act, "time") : null, "lesson", String.valueOf(lesson), "lessonId", lesson, "groupId", lesson,
        "isPublic", true, "isActive", true, "IsContextual", false, "credits", 1, "round", 1,
        "word", act.has("word") ? word(s, intOf(act, "word")) : null, "sentence", str(act, "sentence"),
        "blankPositions", act.has("blanks") ? act.get("blanks").deepCopy() : null,
        "answer", o("answers", opts, "answerType", img ? "IMG" : "TEXT", "answerCount", opts.size()), "speech", speech(s),
        "childEnglishActivityId", c.id * 1000 + id, "status", res == null ? "PENDING" : res.outcome,
        "viewCount", res == null ? 0 : res.attempts, "attemptCount", res == null ? 0 : res.attempts,
        "lastAttemptedAt", res == null ? 0 : res.last / 1000, "completedAt", res == null ? 0 : res.done / 1000,
        "childId", c.id, "englishPracticeActivityId", practice ? 1000 + id : null);
  }

  /** GET api/english/activity/child/{id}/?episodeId=: the episode's in-video (mid) and end exercises. */
  static Out activities(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    JsonObject ep = s.episodes.get(toInt(r.q("episodeId")));
    if (ep == null) throw fail(404, "Episode not found");
    List<JsonElement> mid = new ArrayList<>(), end = new ArrayList<>();
    for (JsonObject a : acts(s, "episode", intOf(ep, "id"))) ("mid".equals(str(a, "at")) ? mid : end).add(activity(s, a, c, false));
    return ok(o("status", "success", "data", o("childId", c.id, "episodeId", intOf(ep, "id"), "showId", intOf(ep, "title"),
        "midActivities", a(mid), "endActivities", a(end))));
  }

  static JsonArray items(Req r) {
    JsonObject d = r.body.getAsJsonObject("data");
    if (d == null || !d.has("activities")) throw fail(400, "data.activities is required");
    return d.getAsJsonArray("activities");
  }

  /** Records each status (the last of its actions) per child and activity. */
  static Out action(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    int n = 0;
    for (JsonElement e : items(r)) {
      JsonObject x = e.getAsJsonObject();
      int id = intOf(x, "activityId");
      JsonElement acts = x.get("actions");
      if (!s.acts.containsKey(id) || acts == null || !acts.isJsonArray() || acts.getAsJsonArray().size() == 0) continue;
      JsonArray list = acts.getAsJsonArray();
      s.record(c.id, "en:" + id, list.get(list.size() - 1).getAsString(), list.size(), x.get("lastAttemptedAt").getAsLong());
      n++;
    }
    return ok(o("status", "success", "recorded", n));
  }

  /** The topic's exercises this child has not yet got right. */
  static Out practice(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    int topic = toInt(r.q("topicId"));
    if (!s.topics.containsKey(topic)) throw fail(404, "Topic not found");
    List<JsonElement> out = new ArrayList<>();
    for (JsonObject a : remaining(s, c, topic)) out.add(activity(s, a, c, true));
    int total = acts(s, "topic", topic).size();
    return ok(o("status", "success", "message", "success", "data", o("childId", c.id, "topicId", topic,
        "totalActivities", total, "completedActivities", total - out.size(), "childActivities", a(out))));
  }

  /** Records English practice and maths results (activityId is then the maths questionId). */
  static Out practiceUpdate(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    int n = 0;
    for (JsonElement e : items(r)) {
      JsonObject x = e.getAsJsonObject();
      int id = intOf(x, "activityId");
      String answer = str(x, "answer"), key = s.questions.containsKey(id) ? "math:" + id : s.acts.containsKey(id) ? "en:" + id : null;
      if (key == null || answer == null || answer.isEmpty()) continue;
      s.record(c.id, key, answer, 1, x.get("lastAttemptedAt").getAsLong());
      n++;
    }
    return ok(o("status", "success", "recorded", n));
  }

  // maths

  static Out mathCourse(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    JsonArray list = new JsonArray();
    if (c.course != null) {
      JsonObject k = s.courses.get(c.course);
      list.add(o("courseId", c.course, "name", text(k, "name"), "title", text(k, "title"), "summary", text(k, "summary"),
          "isPublic", k.get("isPublic").getAsBoolean()));
    }
    return ok(o("message", "success", "status", 200, "rtime", 0, "data", o("child_course", list)));
  }

  static Out addMathCourse(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    if (c.course == null) c.course = s.courses.keySet().iterator().next();
    return ok(o("status", "success"));
  }

  static Out chapters(State s, Req r) {
    int id = toInt(r.g(1));
    JsonObject course = s.courses.get(id);
    if (course == null) throw fail(404, "Course not found");
    List<JsonElement> out = new ArrayList<>();
    for (JsonElement e : course.getAsJsonArray("chapters")) {
      JsonObject ch = e.getAsJsonObject();
      out.add(o("chapterId", intOf(ch, "chapterId"), "title", text(ch, "title"), "summary", text(ch, "summary"),
          "priority", intOf(ch, "priority"), "thumbnail", s.media + text(ch, "thumbnail")));
    }
    return ok(o("message", "success", "status", 200, "rtime", 0, "data", o("course_id", id, "chapters", a(out))));
  }

  /** The chapter's objectSelect questions, less those this child has answered right. */
  static Out mathQuestions(State s, Req r) {
    int course = toInt(r.g(1)), chapter = toInt(r.g(2));
    Integer owner = s.chapterCourse.get(chapter);
    if (owner == null || owner != course) throw fail(404, "Chapter not found");
    State.Child c = kid(s, r, r.q("childId"));
    List<JsonElement> out = new ArrayList<>();
    for (JsonElement e : s.chapters.get(chapter).getAsJsonArray("questions")) {
      JsonObject q = e.getAsJsonObject();
      int qid = intOf(q, "id"), i = 0;
      if (s.correct(c.id, "math:" + qid)) continue;
      JsonArray choices = new JsonArray(), objects = new JsonArray();
      for (JsonElement ch : q.getAsJsonArray("choices")) {
        String v = ch.getAsString();
        boolean pic = v.endsWith(".png");
        choices.add(o("choiceId", qid * 10 + ++i, "choice", pic ? s.media + v : v, "choiceType", pic ? "IMG" : "TEXT",
            "isCorrect", v.equals(text(q, "answer"))));
      }
      if (q.has("obj")) objects.add(o("group", true, "obj", s.media + text(q, "obj"), "layout", "grid", "repeat", intOf(q, "n")));
      out.add(o("questionType", "objectSelect", "questionId", qid, "choiceCount", choices.size(), "optionLayout", "grid",
          "choiceObject", choices, "questionObj", o("text", text(q, "text"), "objects", objects),
          "audio", s.media + "q" + qid + ".mp3", "childQuestionId", c.id * 1000 + qid));
    }
    return ok(o("status", "success", "message", "success", "rtime", 0, "data", o("childId", c.id, "childQuestions", a(out))));
  }

  // reports

  static int categoryOf(State s, JsonObject act) {
    if (act.has("episode")) return intOf(s.titles.get(intOf(s.episodes.get(intOf(act, "episode")), "title")), "categoryId");
    return intOf(s.topics.get(intOf(act, "topic")), "categoryId");
  }

  static double pct(int part, int whole) { return whole == 0 ? 0 : Math.round(part * 1000.0 / whole) / 10.0; }

  /** Per category: exercises, attempted, score (right of attempted), help needed, and the exercises to practise again. */
  static Out report(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    JsonObject cats = new JsonObject();
    int total = 0, attempted = 0, right = 0;
    for (JsonElement e : s.arr("categories")) {
      JsonObject cat = e.getAsJsonObject();
      int cid = intOf(cat, "categoryId"), t = 0, at = 0, ok = 0;
      List<String> keys = new ArrayList<>();
      for (JsonObject a : s.acts.values()) if (categoryOf(s, a) == cid) keys.add("en:" + intOf(a, "id"));
      for (int q : s.questions.keySet())
        if (intOf(s.courses.get(s.chapterCourse.get(s.questionChapter.get(q))), "categoryId") == cid) keys.add("math:" + q);
      JsonArray help = new JsonArray();
      for (String k : keys) {
        t++;
        State.Res res = s.res(c.id, k);
        if (res == null) continue;
        at++;
        if ("CORRECT".equals(res.outcome)) ok++;
        else if (k.startsWith("en:")) help.add(activity(s, s.acts.get(Integer.parseInt(k.substring(3))), c, true));
      }
      if (t == 0) continue;
      cats.add(String.valueOf(cid), o("categoryId", cid, "activtiesCount", t, "categoryName", text(cat, "name_en"),
          "categoryIcon", s.media + text(cat, "icon"), "score", pct(ok, at), "attemptedActivitiesCount", at,
          "helpRequired", pct(at - ok, at), "helpActivities", help));
      total += t; attempted += at; right += ok;
    }
    return ok(o("message", "success", "status", 200, "rtime", 0, "data", o("childId", c.id, "activitiesCount", total,
        "courseCompletion", pct(attempted, total), "activitiesCompleted", right, "courseScore", pct(right, attempted),
        "categoriesReport", cats)));
  }

  /** Per word: each English exercise on it as Learnt (right), Learning (tried) or Not Attempted. */
  static Out learningReport(State s, Req r) {
    State.Child c = kid(s, r, r.g(1));
    List<JsonElement> words = new ArrayList<>();
    int count = 0;
    for (JsonObject w : s.words.values()) {
      int wid = intOf(w, "id"), learnt = 0, tried = 0;
      List<JsonElement> list = new ArrayList<>();
      for (JsonObject a : acts(s, "word", wid)) {
        State.Res res = s.res(c.id, "en:" + intOf(a, "id"));
        String st = res == null ? "Not Attempted" : "CORRECT".equals(res.outcome) ? "Learnt" : "Learning";
        if (res != null) tried++;
        if (st.equals("Learnt")) learnt++;
        list.add(o("activity_id", intOf(a, "id"), "attempt_count", res == null ? 0 : res.attempts, "status", st,
            "semantic_type", text(a, "type"), "description", prompt(s, a), "last_attempted_at", res == null ? 0 : res.last / 1000));
      }
      if (list.isEmpty()) continue;
      count += list.size();
      words.add(o("word_id", wid, "word", text(w, "word"), "word_type", text(w, "type"),
          "status", learnt == list.size() ? "Learnt" : tried == 0 ? "Not Attempted" : "Learning", "activities", a(list)));
    }
    return ok(o("data", o("child_id", c.id, "activitie_count", count, "word_count", words.size(), "report", a(words))));
  }
}
