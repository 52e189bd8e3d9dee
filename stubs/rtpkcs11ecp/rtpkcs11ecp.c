/*
 * Stands in for the token device and its native PKCS#11 library (librtpkcs11ecp.so); no real
 * token is reached. The build compiles it into target/native, where JNA finds it.
 *
 * Tokens are folders in the token directory: $RTPKCS11ECP_TOKENS, or "tokens" relative to the
 * working directory. A token is present while its folder exists, so making a folder plugs a token
 * and deleting it pulls the token (write the folder elsewhere and rename it in). A token folder:
 *   label        the token label (text, first line)
 *   serial       the serial number (text, first line)
 *   pin          the user PIN (text, first line)
 *   <id>.cer     an X.509 certificate, DER
 *   <id>.key     a GOST R 34.10-2012 private key, PKCS#8 DER (as BouncyCastle encodes it)
 *   <id>.pub     its public key value, the bare 64 (256-bit) or 128 (512-bit) bytes
 * <id> is the object's CKA_ID in hex; a certificate and its key pair share it. The key type
 * (CKK_GOSTR3410 or CKK_GOSTR3410_512) follows from the length of <id>.pub. Private keys are
 * found only after C_Login, and their CKA_VALUE is never given out.
 *
 * Slots 0..NSLOTS-1 take folders as they appear; C_WaitForSlotEvent reports a slot whose folder
 * came or went since the last report (tokens present at C_Initialize are no event). Sessions of a
 * pulled token are closed.
 *
 * A logged-in user's private key signs and decrypts through OpenSSL's GOST engine (id "gost"):
 * C_SignInit/C_Sign with CKM_GOSTR3410 (256-bit key) or CKM_GOSTR3410_512 sign a GOST R 34.11-2012
 * digest as it comes from the digest (32 or 64 bytes), giving s || r big-endian (64 or 128 bytes);
 * C_DecryptInit/C_Decrypt with CKM_GOSTR3410_KEY_WRAP take a GostR3410-KeyTransport (DER, as CMS
 * KeyTransRecipientInfo.encryptedKey holds it) and give the 32-byte content key it transports.
 */
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define OPENSSL_SUPPRESS_DEPRECATED
#include <openssl/engine.h>
#include <openssl/evp.h>
#include <openssl/x509.h>

/* The few PKCS#11 types and constants this module needs. */
typedef unsigned long CK_ULONG;
typedef CK_ULONG CK_RV, CK_FLAGS, CK_SLOT_ID, CK_SESSION_HANDLE, CK_OBJECT_HANDLE, CK_USER_TYPE;
typedef CK_ULONG CK_ATTRIBUTE_TYPE;
typedef struct { unsigned char major, minor; } CK_VERSION;
typedef struct { CK_ATTRIBUTE_TYPE type; void *pValue; CK_ULONG ulValueLen; } CK_ATTRIBUTE;
typedef struct { CK_ULONG mechanism; void *pParameter; CK_ULONG ulParameterLen; } CK_MECHANISM;
typedef struct {
    unsigned char label[32], manufacturerID[32], model[16], serialNumber[16];
    CK_FLAGS flags;
    CK_ULONG ulMaxSessionCount, ulSessionCount, ulMaxRwSessionCount, ulRwSessionCount;
    CK_ULONG ulMaxPinLen, ulMinPinLen, ulTotalPublicMemory, ulFreePublicMemory;
    CK_ULONG ulTotalPrivateMemory, ulFreePrivateMemory;
    CK_VERSION hardwareVersion, firmwareVersion;
    unsigned char utcTime[16];
} CK_TOKEN_INFO;

#define CKR_OK 0x0UL
#define CKR_HOST_MEMORY 0x2UL
#define CKR_SLOT_ID_INVALID 0x3UL
#define CKR_FUNCTION_FAILED 0x6UL
#define CKR_ARGUMENTS_BAD 0x7UL
#define CKR_NO_EVENT 0x8UL
#define CKR_ATTRIBUTE_SENSITIVE 0x11UL
#define CKR_ATTRIBUTE_TYPE_INVALID 0x12UL
#define CKR_DATA_LEN_RANGE 0x21UL
#define CKR_DEVICE_ERROR 0x30UL
#define CKR_ENCRYPTED_DATA_INVALID 0x40UL
#define CKR_KEY_HANDLE_INVALID 0x60UL
#define CKR_KEY_TYPE_INCONSISTENT 0x63UL
#define CKR_MECHANISM_INVALID 0x70UL
#define CKR_OBJECT_HANDLE_INVALID 0x82UL
#define CKR_OPERATION_ACTIVE 0x90UL
#define CKR_OPERATION_NOT_INITIALIZED 0x91UL
#define CKR_PIN_INCORRECT 0xA0UL
#define CKR_SESSION_COUNT 0xB1UL
#define CKR_SESSION_HANDLE_INVALID 0xB3UL
#define CKR_TOKEN_NOT_PRESENT 0xE0UL
#define CKR_USER_ALREADY_LOGGED_IN 0x100UL
#define CKR_USER_NOT_LOGGED_IN 0x101UL
#define CKR_USER_TYPE_INVALID 0x103UL
#define CKR_BUFFER_TOO_SMALL 0x150UL
#define CKR_CRYPTOKI_NOT_INITIALIZED 0x190UL
#define CKR_CRYPTOKI_ALREADY_INITIALIZED 0x191UL
#define CKF_DONT_BLOCK 0x1UL
#define CKF_LOGIN_REQUIRED 0x4UL
#define CKF_USER_PIN_INITIALIZED 0x8UL
#define CKF_TOKEN_INITIALIZED 0x400UL
#define CKU_USER 1UL
#define CKA_CLASS 0x0UL
#define CKA_TOKEN 0x1UL
#define CKA_PRIVATE 0x2UL
#define CKA_VALUE 0x11UL
#define CKA_CERTIFICATE_TYPE 0x80UL
#define CKA_KEY_TYPE 0x100UL
#define CKA_ID 0x102UL
#define CKO_CERTIFICATE 1UL
#define CKO_PUBLIC_KEY 2UL
#define CKO_PRIVATE_KEY 3UL
#define CKC_X_509 0UL
#define CKK_GOSTR3410 0x30UL
#define CKK_GOSTR3410_512 0xD4321003UL
#define CKM_GOSTR3410 0x1201UL
#define CKM_GOSTR3410_KEY_WRAP 0x1203UL
#define CKM_GOSTR3410_512 0xD4321006UL
#define CK_UNAVAILABLE_INFORMATION (~0UL)

#define EXPORT __attribute__((visibility("default")))
#define NSLOTS 8
#define NSESSIONS 64
#define MAXOBJECTS 64

typedef struct {
    CK_ULONG cls, type;          /* CKO_..., then CKC_X_509 or the CKK_... key type */
    unsigned char id[64];
    CK_ULONG idLen;
    unsigned char *value;        /* DER certificate, public key value or PKCS#8 private key */
    CK_ULONG valueLen;
} Object;

typedef struct {
    char name[256];              /* the folder's name; empty when no token is in the slot */
    unsigned generation;         /* counts the tokens the slot has held */
    int event, loggedIn, loaded;
    Object objects[MAXOBJECTS];
    int objectCount;
} Slot;

typedef struct {
    int used;
    CK_SLOT_ID slot;
    unsigned generation;
    int finding;
    CK_OBJECT_HANDLE found[MAXOBJECTS];
    int foundCount, foundPos;
    CK_ULONG signKey, decryptKey;  /* the private key handle of an active C_Sign / C_Decrypt */
} Session;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static Slot slots[NSLOTS];
static Session sessions[NSESSIONS];

static const char *tokenDir(void) {
    const char *dir = getenv("RTPKCS11ECP_TOKENS");
    return dir != NULL && *dir != '\0' ? dir : "tokens";
}

static int folderExists(const char *name) {
    char path[4096];
    struct stat st;
    snprintf(path, sizeof path, "%s/%s", tokenDir(), name);
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

/* Reads a whole file of a token folder; NULL if it can't. */
static unsigned char *readFile(const char *folder, const char *file, CK_ULONG *len) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s/%s", tokenDir(), folder, file);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    unsigned char *buf = NULL;
    size_t size = 0, n;
    unsigned char chunk[4096];
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) {
        unsigned char *grown = realloc(buf, size + n + 1);
        if (grown == NULL) { free(buf); fclose(f); return NULL; }
        buf = grown;
        memcpy(buf + size, chunk, n);
        size += n;
    }
    fclose(f);
    if (buf == NULL) buf = calloc(1, 1);
    else buf[size] = '\0';
    *len = size;
    return buf;
}

/* The first line of a text file of a token folder, or NULL. */
static char *readLine(const char *folder, const char *file) {
    CK_ULONG len;
    char *text = (char *) readFile(folder, file, &len);
    if (text != NULL) text[strcspn(text, "\r\n")] = '\0';
    return text;
}

static void unloadObjects(Slot *s) {
    for (int i = 0; i < s->objectCount; i++) free(s->objects[i].value);
    s->objectCount = 0;
    s->loaded = 0;
}

/* Binds new folders to free slots and frees the slots of folders gone; each change is an event. */
static void scan(int report) {
    for (int i = 0; i < NSLOTS; i++) {
        if (slots[i].name[0] != '\0' && !folderExists(slots[i].name)) {
            unloadObjects(&slots[i]);
            slots[i].name[0] = '\0';
            slots[i].loggedIn = 0;
            slots[i].event = report;
        }
    }
    DIR *dir = opendir(tokenDir());
    if (dir == NULL) return;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] == '.' || strlen(entry->d_name) >= sizeof slots[0].name
                || !folderExists(entry->d_name)) continue;
        int bound = 0, empty = -1;
        for (int i = 0; i < NSLOTS; i++) {
            if (strcmp(slots[i].name, entry->d_name) == 0) bound = 1;
            else if (empty < 0 && slots[i].name[0] == '\0') empty = i;
        }
        if (bound || empty < 0) continue;
        strcpy(slots[empty].name, entry->d_name);
        slots[empty].generation++;
        slots[empty].event = report;
    }
    closedir(dir);
}

static int hexValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Reads the token's <id>.cer, <id>.pub and <id>.key files into objects, once per insertion. */
static void loadObjects(Slot *s) {
    if (s->loaded) return;
    s->loaded = 1;
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", tokenDir(), s->name);
    struct dirent **names;
    int n = scandir(path, &names, NULL, alphasort);
    if (n < 0) return;
    for (int k = 0; k < n; k++) {
        const char *file = names[k]->d_name;
        const char *dot = strrchr(file, '.');
        size_t hexLen = dot != NULL ? (size_t) (dot - file) : 0;
        CK_ULONG cls = 0;
        if (dot != NULL && strcmp(dot, ".cer") == 0) cls = CKO_CERTIFICATE;
        else if (dot != NULL && strcmp(dot, ".pub") == 0) cls = CKO_PUBLIC_KEY;
        else if (dot != NULL && strcmp(dot, ".key") == 0) cls = CKO_PRIVATE_KEY;
        Object *o = &s->objects[s->objectCount];
        int ok = cls != 0 && hexLen > 0 && hexLen % 2 == 0 && hexLen / 2 <= sizeof o->id
                && s->objectCount < MAXOBJECTS;
        for (size_t i = 0; ok && i < hexLen / 2; i++) {
            int hi = hexValue(file[2 * i]), lo = hexValue(file[2 * i + 1]);
            ok = hi >= 0 && lo >= 0;
            o->id[i] = (unsigned char) (hi << 4 | lo);
        }
        if (ok && (o->value = readFile(s->name, file, &o->valueLen)) != NULL) {
            o->cls = cls;
            o->idLen = hexLen / 2;
            o->type = cls == CKO_CERTIFICATE ? CKC_X_509 : CKK_GOSTR3410;
            s->objectCount++;
        }
        free(names[k]);
    }
    free(names);
    /* Both keys of a pair are 512-bit when the public key value sharing their id has 128 bytes. */
    for (int i = 0; i < s->objectCount; i++) {
        for (int j = 0; j < s->objectCount; j++) {
            Object *o = &s->objects[i], *pub = &s->objects[j];
            if (o->cls != CKO_CERTIFICATE && pub->cls == CKO_PUBLIC_KEY && pub->valueLen == 128
                    && pub->idLen == o->idLen && memcmp(pub->id, o->id, o->idLen) == 0)
                o->type = CKK_GOSTR3410_512;
        }
    }
}

/* The session's token, or NULL with *rv set. */
static Slot *sessionSlot(CK_SESSION_HANDLE h, CK_RV *rv) {
    if (!initialized) { *rv = CKR_CRYPTOKI_NOT_INITIALIZED; return NULL; }
    scan(1);
    Session *s = h >= 1 && h <= NSESSIONS ? &sessions[h - 1] : NULL;
    if (s == NULL || !s->used || slots[s->slot].name[0] == '\0'
            || slots[s->slot].generation != s->generation) {
        *rv = CKR_SESSION_HANDLE_INVALID;
        return NULL;
    }
    *rv = CKR_OK;
    return &slots[s->slot];
}

/* An object attribute as bytes; CKR_OK, CKR_ATTRIBUTE_SENSITIVE or CKR_ATTRIBUTE_TYPE_INVALID. */
static CK_RV attribute(const Object *o, CK_ATTRIBUTE_TYPE type, const void **value, CK_ULONG *len,
                       CK_ULONG *scratch) {
    static const unsigned char yes = 1, no = 0;
    *len = sizeof(CK_ULONG);
    *value = scratch;
    switch (type) {
    case CKA_CLASS: *scratch = o->cls; return CKR_OK;
    case CKA_TOKEN: *value = &yes; *len = 1; return CKR_OK;
    case CKA_PRIVATE: *value = o->cls == CKO_PRIVATE_KEY ? &yes : &no; *len = 1; return CKR_OK;
    case CKA_ID: *value = o->id; *len = o->idLen; return CKR_OK;
    case CKA_VALUE:
        if (o->cls == CKO_PRIVATE_KEY) return CKR_ATTRIBUTE_SENSITIVE;
        *value = o->value;
        *len = o->valueLen;
        return CKR_OK;
    case CKA_CERTIFICATE_TYPE:
        if (o->cls != CKO_CERTIFICATE) break;
        *scratch = o->type;
        return CKR_OK;
    case CKA_KEY_TYPE:
        if (o->cls == CKO_CERTIFICATE) break;
        *scratch = o->type;
        return CKR_OK;
    }
    return CKR_ATTRIBUTE_TYPE_INVALID;
}

EXPORT CK_RV C_Initialize(void *args) {
    (void) args;
    pthread_mutex_lock(&lock);
    CK_RV rv = CKR_CRYPTOKI_ALREADY_INITIALIZED;
    if (!initialized) {
        initialized = 1;
        scan(0);
        rv = CKR_OK;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_GetSlotList(unsigned char tokenPresent, CK_SLOT_ID *list, CK_ULONG *count) {
    if (count == NULL) return CKR_ARGUMENTS_BAD;
    pthread_mutex_lock(&lock);
    CK_RV rv = CKR_CRYPTOKI_NOT_INITIALIZED;
    if (initialized) {
        scan(1);
        CK_ULONG n = 0;
        rv = CKR_OK;
        for (CK_SLOT_ID i = 0; i < NSLOTS; i++) {
            if (tokenPresent && slots[i].name[0] == '\0') continue;
            if (list != NULL && n < *count) list[n] = i;
            else if (list != NULL) rv = CKR_BUFFER_TOO_SMALL;
            n++;
        }
        *count = n;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_WaitForSlotEvent(CK_FLAGS flags, CK_SLOT_ID *slot, void *reserved) {
    (void) reserved;
    if (slot == NULL) return CKR_ARGUMENTS_BAD;
    for (;;) {
        pthread_mutex_lock(&lock);
        if (!initialized) {
            pthread_mutex_unlock(&lock);
            return CKR_CRYPTOKI_NOT_INITIALIZED;
        }
        scan(1);
        for (CK_SLOT_ID i = 0; i < NSLOTS; i++) {
            if (slots[i].event) {
                slots[i].event = 0;
                *slot = i;
                pthread_mutex_unlock(&lock);
                return CKR_OK;
            }
        }
        pthread_mutex_unlock(&lock);
        if (flags & CKF_DONT_BLOCK) return CKR_NO_EVENT;
        usleep(100000);
    }
}

static void padded(unsigned char *field, size_t size, const char *text) {
    memset(field, ' ', size);
    size_t n = strlen(text);
    memcpy(field, text, n < size ? n : size);
}

EXPORT CK_RV C_GetTokenInfo(CK_SLOT_ID id, CK_TOKEN_INFO *info) {
    if (info == NULL) return CKR_ARGUMENTS_BAD;
    pthread_mutex_lock(&lock);
    CK_RV rv = CKR_CRYPTOKI_NOT_INITIALIZED;
    if (initialized) {
        scan(1);
        rv = id >= NSLOTS ? CKR_SLOT_ID_INVALID : slots[id].name[0] == '\0' ? CKR_TOKEN_NOT_PRESENT : CKR_OK;
    }
    if (rv == CKR_OK) {
        char *label = readLine(slots[id].name, "label"), *serial = readLine(slots[id].name, "serial");
        if (label == NULL || serial == NULL) {
            rv = CKR_DEVICE_ERROR;
        } else {
            memset(info, 0, sizeof *info);
            padded(info->label, sizeof info->label, label);
            padded(info->manufacturerID, sizeof info->manufacturerID, "stand-in");
            padded(info->model, sizeof info->model, "ECP stand-in");
            padded(info->serialNumber, sizeof info->serialNumber, serial);
            info->flags = CKF_TOKEN_INITIALIZED | CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED;
            info->ulMaxSessionCount = info->ulMaxRwSessionCount = NSESSIONS;
            info->ulTotalPublicMemory = info->ulFreePublicMemory = CK_UNAVAILABLE_INFORMATION;
            info->ulTotalPrivateMemory = info->ulFreePrivateMemory = CK_UNAVAILABLE_INFORMATION;
            info->ulMaxPinLen = 32;
            info->ulMinPinLen = 1;
            padded(info->utcTime, sizeof info->utcTime, "");
        }
        free(label);
        free(serial);
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_OpenSession(CK_SLOT_ID id, CK_FLAGS flags, void *app, void *notify, CK_SESSION_HANDLE *h) {
    (void) flags; (void) app; (void) notify;
    if (h == NULL) return CKR_ARGUMENTS_BAD;
    pthread_mutex_lock(&lock);
    CK_RV rv = CKR_CRYPTOKI_NOT_INITIALIZED;
    if (initialized) {
        scan(1);
        rv = id >= NSLOTS ? CKR_SLOT_ID_INVALID : slots[id].name[0] == '\0' ? CKR_TOKEN_NOT_PRESENT : CKR_SESSION_COUNT;
    }
    for (int i = 0; rv == CKR_SESSION_COUNT && i < NSESSIONS; i++) {
        Session *s = &sessions[i];
        /* A session of a pulled token was closed with it, so its place is free. */
        if (s->used && slots[s->slot].name[0] != '\0' && slots[s->slot].generation == s->generation)
            continue;
        memset(s, 0, sizeof *s);
        s->used = 1;
        s->slot = id;
        s->generation = slots[id].generation;
        *h = (CK_SESSION_HANDLE) i + 1;
        rv = CKR_OK;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_CloseSession(CK_SESSION_HANDLE h) {
    pthread_mutex_lock(&lock);
    CK_RV rv;
    if (sessionSlot(h, &rv) != NULL) {
        sessions[h - 1].used = 0;
        rv = CKR_OK;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_Login(CK_SESSION_HANDLE h, CK_USER_TYPE user, unsigned char *pin, CK_ULONG pinLen) {
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Slot *s = sessionSlot(h, &rv);
    if (s != NULL) {
        char *expected = readLine(s->name, "pin");
        if (user != CKU_USER) rv = CKR_USER_TYPE_INVALID;
        else if (s->loggedIn) rv = CKR_USER_ALREADY_LOGGED_IN;
        else if (expected == NULL) rv = CKR_DEVICE_ERROR;
        else if (pin == NULL || strlen(expected) != pinLen || memcmp(expected, pin, pinLen) != 0)
            rv = CKR_PIN_INCORRECT;
        else s->loggedIn = 1;
        free(expected);
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_Logout(CK_SESSION_HANDLE h) {
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Slot *s = sessionSlot(h, &rv);
    if (s != NULL) {
        rv = s->loggedIn ? CKR_OK : CKR_USER_NOT_LOGGED_IN;
        s->loggedIn = 0;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_FindObjectsInit(CK_SESSION_HANDLE h, CK_ATTRIBUTE *templ, CK_ULONG count) {
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Slot *s = sessionSlot(h, &rv);
    Session *session = s != NULL ? &sessions[h - 1] : NULL;
    if (session != NULL && session->finding) {
        rv = CKR_OPERATION_ACTIVE;
    } else if (session != NULL) {
        loadObjects(s);
        session->foundCount = session->foundPos = 0;
        for (int i = 0; i < s->objectCount; i++) {
            const Object *o = &s->objects[i];
            int match = o->cls != CKO_PRIVATE_KEY || s->loggedIn;
            for (CK_ULONG k = 0; match && k < count; k++) {
                const void *value;
                CK_ULONG len, scratch;
                match = attribute(o, templ[k].type, &value, &len, &scratch) == CKR_OK
                        && len == templ[k].ulValueLen && memcmp(value, templ[k].pValue, len) == 0;
            }
            if (match) session->found[session->foundCount++] = (CK_OBJECT_HANDLE) i + 1;
        }
        session->finding = 1;
        rv = CKR_OK;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_FindObjects(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE *found, CK_ULONG max, CK_ULONG *count) {
    if (found == NULL || count == NULL) return CKR_ARGUMENTS_BAD;
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Session *session = sessionSlot(h, &rv) != NULL ? &sessions[h - 1] : NULL;
    if (session != NULL && !session->finding) {
        rv = CKR_OPERATION_NOT_INITIALIZED;
    } else if (session != NULL) {
        *count = 0;
        while (*count < max && session->foundPos < session->foundCount)
            found[(*count)++] = session->found[session->foundPos++];
        rv = CKR_OK;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_FindObjectsFinal(CK_SESSION_HANDLE h) {
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Session *session = sessionSlot(h, &rv) != NULL ? &sessions[h - 1] : NULL;
    if (session != NULL) {
        rv = session->finding ? CKR_OK : CKR_OPERATION_NOT_INITIALIZED;
        session->finding = 0;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_GetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE object, CK_ATTRIBUTE *templ,
                                 CK_ULONG count) {
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Slot *s = sessionSlot(h, &rv);
    if (s != NULL) {
        loadObjects(s);
        if (object < 1 || object > (CK_OBJECT_HANDLE) s->objectCount
                || (s->objects[object - 1].cls == CKO_PRIVATE_KEY && !s->loggedIn)) {
            rv = CKR_OBJECT_HANDLE_INVALID;
        } else {
            rv = CKR_OK;
            for (CK_ULONG k = 0; k < count; k++) {
                const void *value;
                CK_ULONG len, scratch;
                CK_RV r = attribute(&s->objects[object - 1], templ[k].type, &value, &len, &scratch);
                if (r == CKR_OK && templ[k].pValue != NULL && templ[k].ulValueLen < len)
                    r = CKR_BUFFER_TOO_SMALL;
                if (r != CKR_OK) {
                    templ[k].ulValueLen = CK_UNAVAILABLE_INFORMATION;
                    rv = r;
                    continue;
                }
                if (templ[k].pValue != NULL) memcpy(templ[k].pValue, value, len);
                templ[k].ulValueLen = len;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

/* The GOST engine, loaded once; its key formats and methods become OpenSSL's defaults. */
static ENGINE *gostEngine(void) {
    static ENGINE *engine;
    if (engine != NULL) return engine;
    ENGINE *e = ENGINE_by_id("gost");
    if (e == NULL) return NULL;
    int ok = ENGINE_init(e);
    ENGINE_free(e);
    if (!ok) return NULL;
    ENGINE_set_default(e, ENGINE_METHOD_ALL);
    return engine = e;
}

/* Signs a digest or decrypts a key transport with a private key object (its PKCS#8 value). */
static CK_RV engineRun(const Object *key, int decrypt, const unsigned char *in, CK_ULONG inLen,
                       unsigned char *out, CK_ULONG *outLen) {
    ENGINE *engine = gostEngine();
    if (engine == NULL) return CKR_DEVICE_ERROR;
    const unsigned char *p = key->value;
    PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, (long) key->valueLen);
    EVP_PKEY *pkey = p8 != NULL ? EVP_PKCS82PKEY(p8) : NULL;
    EVP_PKEY_CTX *ctx = pkey != NULL ? EVP_PKEY_CTX_new(pkey, engine) : NULL;
    size_t len = *outLen;
    CK_RV rv = ctx == NULL ? CKR_DEVICE_ERROR
            : decrypt ? (EVP_PKEY_decrypt_init(ctx) > 0 && EVP_PKEY_decrypt(ctx, out, &len, in, inLen) > 0
                         && len == 32 ? CKR_OK : CKR_ENCRYPTED_DATA_INVALID)
            : EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, out, &len, in, inLen) > 0 ? CKR_OK : CKR_FUNCTION_FAILED;
    if (rv == CKR_OK) *outLen = len;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    PKCS8_PRIV_KEY_INFO_free(p8);
    return rv;
}

/* C_SignInit and C_DecryptInit: a logged-in user's private key and a mechanism that fits it. */
static CK_RV operationInit(CK_SESSION_HANDLE h, int decrypt, CK_MECHANISM *mechanism, CK_OBJECT_HANDLE key) {
    if (mechanism == NULL) return CKR_ARGUMENTS_BAD;
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Slot *s = sessionSlot(h, &rv);
    if (s != NULL) {
        CK_ULONG *active = decrypt ? &sessions[h - 1].decryptKey : &sessions[h - 1].signKey;
        loadObjects(s);
        CK_ULONG m = mechanism->mechanism;
        if (*active != 0) rv = CKR_OPERATION_ACTIVE;
        else if (!s->loggedIn) rv = CKR_USER_NOT_LOGGED_IN;
        else if (key < 1 || key > (CK_OBJECT_HANDLE) s->objectCount || s->objects[key - 1].cls != CKO_PRIVATE_KEY)
            rv = CKR_KEY_HANDLE_INVALID;
        else if (decrypt ? m != CKM_GOSTR3410_KEY_WRAP : m != CKM_GOSTR3410 && m != CKM_GOSTR3410_512)
            rv = CKR_MECHANISM_INVALID;
        else if (!decrypt && (m == CKM_GOSTR3410_512) != (s->objects[key - 1].type == CKK_GOSTR3410_512))
            rv = CKR_KEY_TYPE_INCONSISTENT;
        else *active = key;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

/* C_Sign and C_Decrypt: out NULL asks the length; the operation ends unless the length is asked. */
static CK_RV operation(CK_SESSION_HANDLE h, int decrypt, unsigned char *in, CK_ULONG inLen,
                       unsigned char *out, CK_ULONG *outLen) {
    if (in == NULL || outLen == NULL) return CKR_ARGUMENTS_BAD;
    pthread_mutex_lock(&lock);
    CK_RV rv;
    Slot *s = sessionSlot(h, &rv);
    CK_ULONG *active = s != NULL ? (decrypt ? &sessions[h - 1].decryptKey : &sessions[h - 1].signKey) : NULL;
    if (active != NULL && *active == 0) {
        rv = CKR_OPERATION_NOT_INITIALIZED;
    } else if (active != NULL) {
        const Object *key = &s->objects[*active - 1];
        CK_ULONG digestLen = key->type == CKK_GOSTR3410_512 ? 64 : 32, need = decrypt ? 32 : 2 * digestLen;
        int keep = 0;
        if (!s->loggedIn) rv = CKR_USER_NOT_LOGGED_IN;
        else if (!decrypt && inLen != digestLen) rv = CKR_DATA_LEN_RANGE;
        else if (out == NULL || *outLen < need) {
            rv = out == NULL ? CKR_OK : CKR_BUFFER_TOO_SMALL;
            *outLen = need;
            keep = 1;
        } else rv = engineRun(key, decrypt, in, inLen, out, outLen);
        if (!keep) *active = 0;
    }
    pthread_mutex_unlock(&lock);
    return rv;
}

EXPORT CK_RV C_SignInit(CK_SESSION_HANDLE h, CK_MECHANISM *mechanism, CK_OBJECT_HANDLE key) {
    return operationInit(h, 0, mechanism, key);
}

EXPORT CK_RV C_Sign(CK_SESSION_HANDLE h, unsigned char *data, CK_ULONG dataLen, unsigned char *signature,
                    CK_ULONG *signatureLen) {
    return operation(h, 0, data, dataLen, signature, signatureLen);
}

EXPORT CK_RV C_DecryptInit(CK_SESSION_HANDLE h, CK_MECHANISM *mechanism, CK_OBJECT_HANDLE key) {
    return operationInit(h, 1, mechanism, key);
}

EXPORT CK_RV C_Decrypt(CK_SESSION_HANDLE h, unsigned char *encrypted, CK_ULONG encryptedLen, unsigned char *data,
                       CK_ULONG *dataLen) {
    return operation(h, 1, encrypted, encryptedLen, data, dataLen);
}
