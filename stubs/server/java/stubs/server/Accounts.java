// Stand-in for the app's API server: sign-in by OTP, children, trial/subscription, payments, vouchers, referrals.
package stubs.server;

import com.google.gson.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;

import static stubs.server.ApiServer.*;

final class Accounts {
  private Accounts() {}

  static JsonObject child(State.Child c) {
    return o("id", c.id, "local_id", c.localId, "parent_id", c.parentId, "name", c.name, "dob", c.dob, "avatar", c.avatar);
  }

  // sign-in

  static Out sendOtp(State s, Req r) {
    if (refuseOtp != 0) throw fail(refuseOtp, "Too many codes were requested. Please try again later");
    long mobile = r.body.has("mobile_number") ? r.body.get("mobile_number").getAsLong() : 0;
    if (mobile < 1_000_000_000L || mobile > 9_999_999_999L) throw fail(400, "Please enter a valid 10-digit mobile number");
    // No SMS is sent here, even though the reply says the code was sent. The code is only kept in
    // memory, where /stub/otp and ApiServer.lastOtp read it back.
    String otp = String.format("%04d", State.RNG.nextInt(10000));
    s.pendingOtp.put(mobile, otp);
    s.lastOtp.put(mobile, otp);
    return ok(o("phone", String.valueOf(mobile), "status", "sent",
        "details", "A 4-digit code was sent to ******" + String.valueOf(mobile).substring(6), "message", "OTP sent"));
  }

  static Out stubOtp(State s, Req r) {
    long mobile = Long.parseLong(r.q("mobile").trim());
    String otp = s.lastOtp.get(mobile);
    if (otp == null) throw fail(404, "No code was sent to this number");
    return ok(o("mobile", mobile, "otp", otp));
  }

  static Out authenticate(State s, Req r) {
    JsonElement m = r.body.get("mobile_number"), otp = r.body.get("otp");
    String clientId = str(r.body, "clientId");
    State.Account a = null;
    if (m != null && !m.isJsonNull()) {
      long mobile = m.getAsLong();
      String want = s.pendingOtp.get(mobile);
      if (want == null || otp == null || otp.isJsonNull() || Long.parseLong(want) != otp.getAsLong())
        throw fail(400, "The code you entered is incorrect. Please try again.");
      s.pendingOtp.remove(mobile);
      for (State.Account x : s.accounts.values()) if (Long.valueOf(mobile).equals(x.mobile)) a = x;
      if (a == null) a = s.newAccount(mobile, clientId);
    } else {
      if (clientId == null || clientId.isEmpty()) throw fail(400, "A mobile number or an app instance id is needed");
      for (State.Account x : s.accounts.values()) if (x.mobile == null && clientId.equals(x.clientId)) a = x;
      if (a == null) a = s.newAccount(null, clientId);
    }
    JsonArray kids = new JsonArray();
    for (int id : a.kids) kids.add(child(s.children.get(id)));
    return ok(o("token", s.newToken(a), "childProfiles", kids));
  }

  static Out addChild(State s, Req r) {
    String name = str(r.body, "name");
    if (name == null || name.trim().isEmpty()) throw fail(400, "Please enter your child's name");
    Integer id = num(r.body, "id");
    State.Child c;
    if (id != null) {
      c = s.children.get(id);
      if (c == null || c.parentId != r.acct.id) throw fail(404, "Child not found");
    } else {
      c = new State.Child();
      c.id = s.nextChild++; c.parentId = r.acct.id; c.localId = r.acct.kids.size() + 1;
      s.children.put(c.id, c); r.acct.kids.add(c.id);
    }
    Integer local = num(r.body, "local_id");
    if (local != null) c.localId = local;
    c.name = name.trim();
    c.dob = str(r.body, "dob") == null ? "" : str(r.body, "dob");
    c.avatar = str(r.body, "avatar") == null ? "avatar_1" : str(r.body, "avatar");
    return ok(o("message", id == null ? "Child profile created" : "Child profile updated", "data", child(c)));
  }

  // trial and subscription

  static JsonObject plan(State s, State.Account a) {
    long upto = s.validUpto(a);
    boolean paid = a.paidUpto > 0;
    return o("subscriptionPackage", paid ? a.plan : "Free Trial", "subscriptionPackageType", paid ? "PAID" : "TRIAL",
        "validFrom", (paid ? a.paidFrom : a.createdAt) / 1000, "validUpto", upto / 1000,
        "hasExpired", System.currentTimeMillis() >= upto, "isPaymentAllowed", true);
  }

  /** 200 while the trial or paid period runs; 402 (same body shape) once it has run out. */
  static Out subscription(State s, Req r) {
    State.Account a = r.acct;
    long now = System.currentTimeMillis(), upto = s.validUpto(a);
    boolean expired = now >= upto, paid = a.paidUpto > 0;
    long days = (upto - now + State.DAY - 1) / State.DAY;
    String msg = expired
        ? (paid ? "Your " + a.plan + " plan has expired. Renew it to keep learning."
            : "Your " + intOf(s.seed, "trialDays") + "-day free trial has ended. Subscribe to keep learning.")
        : (paid ? "Your " + a.plan + " plan is active" : days + (days == 1 ? " day" : " days") + " left in your free trial");
    int code = expired ? 402 : 200;
    return new Out(code, o("message", msg, "status", code, "data", plan(s, a)));
  }

  static boolean referralEligible(State.Account a) { return a.referredBy != null && !a.everPaid; }

  static int referralDiscount(State s, int amount) { return amount * s.cfg("referral", "refereeDiscountPercent") / 100; }

  static Out packages(State s, Req r) {
    boolean apply = "true".equalsIgnoreCase(r.q("referralRewardApplied").trim()) && referralEligible(r.acct);
    List<JsonElement> out = new ArrayList<>();
    for (JsonObject p : s.packages.values()) {
      int orig = intOf(p, "original"), amount = intOf(p, "amount");
      int disc = apply ? referralDiscount(s, amount) : 0;
      out.add(o("subscriptionPackageId", intOf(p, "id"), "discount", disc,
          "subscriptionPackageType", text(p, "name").toUpperCase(), "subscriptionPackage", text(p, "name"),
          "originalPrice", orig, "amount", amount, "percentageOff", Math.round((orig - amount) * 100f / orig),
          "couponCode", "", "referredBy", apply ? r.acct.referredBy : null, "referralRewardApplied", apply,
          "validity", intOf(p, "validity"), "finalAmount", amount - disc));
    }
    return ok(o("status", "success", "data", a(out)));
  }

  static JsonObject findPromo(State s, String code) {
    for (JsonElement e : s.arr("promos")) {
      JsonObject p = e.getAsJsonObject();
      if (text(p, "code").equalsIgnoreCase(code.trim()) && p.get("active").getAsBoolean()) return p;
    }
    return null;
  }

  static int promoDiscount(JsonObject promo, int amount) {
    if (amount < intOf(promo, "minAmount")) return 0;
    int v = intOf(promo, "value");
    return "PERCENT".equals(text(promo, "type")) ? amount * v / 100 : Math.min(v, amount);
  }

  /** Valid code: the price of each package it applies to; unknown or inactive code: 400. */
  static Out promo(State s, Req r) {
    JsonObject p = findPromo(s, r.q("couponCode"));
    if (p == null) throw fail(400, "This promo code is not valid");
    boolean pct = "PERCENT".equals(text(p, "type"));
    List<JsonElement> pk = new ArrayList<>();
    for (JsonObject k : s.packages.values()) {
      int amount = intOf(k, "amount"), d = promoDiscount(p, amount);
      if (d > 0) pk.add(o("subscriptionPackageId", intOf(k, "id"), "subscriptionType", text(k, "name"),
          "amount", amount, "discount", d, "finalAmount", amount - d));
    }
    String shown = pct ? intOf(p, "value") + "% off" : "Rs " + intOf(p, "value") + " off";
    return ok(o("status", 200, "message", text(p, "code") + ": " + shown, "data",
        o("couponCode", text(p, "code"), "couponTypeDisplay", "Promo code", "couponType", "PROMO", "couponTypeId", 1,
            "discountTypeDisplay", shown, "discountType", text(p, "type"), "discountTypeId", pct ? 1 : 2,
            "isActive", true, "validOnMinAmount", intOf(p, "minAmount"), "subscriptionPackages", a(pk))));
  }

  // payments

  static Out initiatePayment(State s, Req r) {
    Integer pid = num(r.body, "subscriptionPackageId");
    JsonObject pkg = pid == null ? null : s.packages.get(pid);
    if (pkg == null) throw fail(404, "Unknown subscription package");
    int amount = intOf(pkg, "amount"), payable = amount;
    String coupon = str(r.body, "couponCode");
    if (coupon != null && !coupon.trim().isEmpty()) {
      JsonObject promo = findPromo(s, coupon);
      if (promo == null) throw fail(400, "This promo code is not valid");
      payable -= promoDiscount(promo, amount);
    }
    boolean referral = r.body.has("referralRewardApplied") && r.body.get("referralRewardApplied").getAsBoolean() && referralEligible(r.acct);
    if (referral) payable -= referralDiscount(s, amount);
    State.Txn t = new State.Txn();
    t.paymentId = s.nextPayment++; t.id = "TXN" + System.currentTimeMillis() + t.paymentId;
    t.accountId = r.acct.id; t.amount = amount; t.payable = Math.max(0, payable); t.pkg = pkg; t.referral = referral;
    s.txns.put(t.id, t);
    return ok(o("status", 200, "data", o("txnId", t.id, "paymentId", t.paymentId, "amount", amount, "payableAmount", t.payable)));
  }

  static State.Txn txn(State s, Req r) {
    State.Txn t = s.txns.get(String.valueOf(str(r.body, "txnId")));
    Integer pid = num(r.body, "paymentId");
    if (t == null || t.accountId != r.acct.id || pid == null || pid != t.paymentId) throw fail(404, "Unknown transaction");
    return t;
  }

  /** POST /api/payment/payu/: the PayU hash (sha512 of key|txnid|amount|productinfo|firstname|email|||||||||||salt). */
  static Out hash(State s, Req r) {
    State.Txn t = txn(s, r);
    String product = text(t.pkg, "name");
    String raw = String.join("|", s.seed.getAsJsonObject("payu").get("key").getAsString(), t.id, String.valueOf(t.payable), product,
        String.valueOf(str(r.body, "firstName")), String.valueOf(str(r.body, "email")), "", "", "", "", "", "", "", "", "", "",
        s.seed.getAsJsonObject("payu").get("salt").getAsString());
    StringBuilder hex = new StringBuilder();
    try {
      for (byte b : MessageDigest.getInstance("SHA-512").digest(raw.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    return ok(o("status", 200, "data", o("txnId", t.id, "hash", hex.toString(), "paymentId", t.paymentId, "amount", t.payable, "productName", product)));
  }

  /** PUT /api/payment/payu/: payUResponse.status "success" extends validity (200); anything else changes nothing (402). */
  static Out paymentStatus(State s, Req r) {
    State.Txn t = txn(s, r);
    if (t.settled) throw fail(409, "This payment has already been recorded");
    JsonElement res = r.body.get("payUResponse");
    boolean paid = res != null && res.isJsonObject() && "success".equalsIgnoreCase(String.valueOf(str(res.getAsJsonObject(), "status")));
    State.Account a = r.acct;
    if (!paid) {
      return new Out(402, o("error", true, "status", 402, "message", "The payment was not completed. Your plan has not changed.",
          "subscriptionValidUpto", s.validUpto(a) / 1000));
    }
    t.settled = true;
    s.extend(a, t.pkg);
    a.everPaid = true; a.paidAt = System.currentTimeMillis();
    return ok(o("status", 200, "subscriptionValidUpto", a.paidUpto / 1000,
        "data", o("validFrom", a.paidFrom / 1000, "validUpto", a.paidUpto / 1000, "subscriptionPackage", a.plan)));
  }

  /** Seeded vouchers, each usable once: extends validity by the voucher's package. Unknown or used: 400. */
  static Out voucher(State s, Req r) {
    String code = String.valueOf(str(r.body, "cashVoucherCode")).trim().toUpperCase();
    JsonObject v = null;
    for (JsonElement e : s.arr("vouchers")) if (e.getAsJsonObject().get("code").getAsString().equals(code)) v = e.getAsJsonObject();
    if (v == null) throw fail(400, "This voucher code is not valid");
    if (!s.usedVouchers.add(code)) throw fail(400, "This voucher has already been used");
    State.Account a = r.acct;
    s.extend(a, s.packages.get(intOf(v, "packageId")));
    return ok(o("status", 200, "message", "Voucher applied: " + a.plan + " plan",
        "data", o("validFrom", a.paidFrom / 1000, "validUpto", a.paidUpto / 1000, "subscriptionPackage", a.plan)));
  }

  // referrals

  /** GET api/referral/{code}/: valid when it is another account's code (no token needed before sign-in). */
  static Out validateReferral(State s, Req r) {
    State.Account owner = s.byCode(r.g(1));
    if (owner == null || (r.acct != null && owner.id == r.acct.id)) throw fail(404, "This referral code is not valid");
    return ok(o("isError", false, "status", 200, "message", "success", "data",
        o("referral_id", owner.id, "uuid", "ref-" + owner.id, "referral_type", "USER", "code", owner.code,
            "message", "Referral code applied! You get " + s.cfg("referral", "refereeDiscountPercent") + "% off your first plan.")));
  }

  static JsonObject referralData(State s, State.Account a, String message) {
    String name = a.kids.isEmpty() ? "" : s.children.get(a.kids.get(0)).name;
    return o("user_referral_id", a.id, "user_id", a.id, "uuid", "ref-" + a.id, "referred_by_id", a.referredBy == null ? 0 : a.referredBy,
        "referral_id", a.id, "name", name, "code", a.code, "message", message);
  }

  /** GET /api/user/referral/: the account's own code; 404 until one was made by POST. */
  static Out myReferral(State s, Req r) {
    if (r.acct.code == null) throw fail(404, "No referral code yet");
    return ok(o("isError", false, "status", 200, "message", "success", "data", referralData(s, r.acct, "Share your code")));
  }

  /** POST /api/user/referral/: makes the account's code if missing; a non-empty refcode records who referred it. */
  static Out applyReferral(State s, Req r) {
    State.Account a = r.acct;
    String ref = str(r.body, "refcode");
    String msg = "Your referral code is ready";
    if (ref != null && !ref.trim().isEmpty()) {
      State.Account owner = s.byCode(ref);
      if (owner == null || owner.id == a.id) throw fail(400, "This referral code is not valid");
      if (a.referredBy != null && a.referredBy != owner.id) throw fail(400, "A referral code was already applied");
      if (a.referredBy == null) { a.referredBy = owner.id; a.referredAt = System.currentTimeMillis(); }
      msg = "Referral code applied";
    }
    if (a.code == null) a.code = s.newCode();
    return ok(referralData(s, a, msg));
  }

  /** Rewards from accounts that signed up with this code: days at sign-up, cashback once they paid. */
  static Out rewards(State s, Req r) {
    int days = s.cfg("referral", "signupRewardDays"), cash = s.cfg("referral", "cashback"), earnedDays = 0, earnedCash = 0;
    List<JsonElement> items = new ArrayList<>();
    for (State.Account b : s.accounts.values()) {
      if (b.referredBy == null || b.referredBy != r.acct.id) continue;
      items.add(o("referralRewardType", "SUBSCRIPTION", "rewardDate", Instant.ofEpochMilli(b.referredAt).toString(),
          "days", days, "earnedFor", b.id, "status", "CREDITED"));
      earnedDays += days;
      if (b.everPaid) {
        items.add(o("referralRewardType", "CASHBACK", "rewardDate", Instant.ofEpochMilli(b.paidAt).toString(),
            "amount", cash, "earnedFor", b.id, "status", "CREDITED"));
        earnedCash += cash;
      }
    }
    return ok(o("isError", false, "status", 200, "message", "success",
        "data", o("items", a(items), "earnedDays", earnedDays, "earnedCashback", earnedCash)));
  }
}
